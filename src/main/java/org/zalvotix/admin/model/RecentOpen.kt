/*
 * Holds a string id paired with a Long time value, serializable with kotlinx.serialization.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

@Serializable
data class RecentOpen(val id: String, val at: Long)
