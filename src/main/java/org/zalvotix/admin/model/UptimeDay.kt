/*
 * Serializable record pairing a day number with up and total counts.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class UptimeDay(val day: Int, val up: Int, val total: Int)
