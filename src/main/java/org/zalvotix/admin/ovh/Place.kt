/*
 * Holds a place's code, city and country, plus an availability flag.
 */
package org.zalvotix.admin.ovh

import kotlinx.serialization.Serializable

/**
 * Input that omits "available" decodes with the default, true.
 */
@Serializable
data class Place(
    val code: String,
    val city: String,
    val country: String,
    val available: Boolean = true,
)
