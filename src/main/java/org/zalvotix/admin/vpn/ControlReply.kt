package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * The Control VPN's reply: the fields of an [EngineAnswer] plus [permission],
 * a version string and an allow token.
 */
@Serializable
data class ControlReply(
    val ok: Boolean = false,
    /** Error code of a failed reply, e.g. "not-allowed". */
    val error: String? = null,
    val nets: List<NetStat> = emptyList(),
    val blockedBy: String? = null,
    val otherFullTunnel: String? = null,
    val resolver: Boolean = true,
    val permission: Boolean = false,
    val version: String? = null,
    val allowToken: String? = null,
    val v: Int = 1,
) {
    /** True when the reply is a failure with the "not-allowed" error. */
    val notAllowed: Boolean get() = !ok && error == "not-allowed"
}
