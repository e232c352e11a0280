package org.zalvotix.admin.app

import kotlinx.serialization.Serializable

/**
 * The sender's own record of an activated VC offer: the address, port and
 * certificate fingerprint it handed off.
 */
@Serializable
data class VcActivated(
    val schema: Int = 1,
    val address: String = "",
    val port: Int = 0,
    val certSha256: String = "",
)
