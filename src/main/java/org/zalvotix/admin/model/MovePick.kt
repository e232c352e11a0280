/*
 * Carries one picked plan, with its provider, place, size and monthly price, as a serializable
 * value.
 */
package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Only provider, planCode and planName are required when decoding; any missing field takes its
 * default of an empty string, zero or GBP.
 */
@Serializable
data class MovePick(
    val provider: String,
    val planCode: String,
    val planName: String,
    val placeCode: String = "",
    val place: String = "",
    val cores: Int = 0,
    val ramGb: Int = 0,
    val diskGb: Int = 0,
    val monthly: Double = 0.0,
    val currency: String = "GBP",
)
