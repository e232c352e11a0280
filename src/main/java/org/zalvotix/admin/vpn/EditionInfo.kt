package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * The edition block attached to a hello. Every field is optional on the wire and
 * falls back to its default when absent.
 */
@Serializable
data class EditionInfo(
    val name: String = "",
    val packageId: String = "",
    val ask: Boolean = false,
    val v: Int = 1,
)
