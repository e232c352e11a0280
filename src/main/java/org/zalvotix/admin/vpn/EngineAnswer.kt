package org.zalvotix.admin.vpn

/**
 * The result of one engine round.
 */
class EngineAnswer(
    val ok: Boolean,
    val error: String? = null,
    val nets: List<NetStat> = emptyList(),
    val otherFullTunnel: String? = null,
    val resolver: Boolean = true,
    /** Package blocking the networks, if any. */
    val blockedBy: String? = null,
)
