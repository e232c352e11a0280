package org.zalvotix.admin.status

import org.zalvotix.admin.model.VpnPeer

/** zalvotix extras beyond the core status call: restart and update flags,
 *  OS-update result, CrowdSec status, and WireGuard VPN peers. */
data class LpState(
    val restartNeeded: Boolean? = null,
    val engineUpdateWaiting: Boolean? = null,
    val osUpdateResult: String? = null,
    val osUpdateMode: String? = null,
    // CrowdSec security engine.
    val crowdsecInstalled: Boolean? = null,
    val crowdsecRunning: Boolean? = null,
    val crowdsecAlerts24h: Int? = null,
    val crowdsecDecisions: Int? = null,
    // WireGuard VPN.
    val vpnPeers: List<VpnPeer>? = null,
    val vpnPort: Int? = null,
    val vpnOn: Boolean? = null,
    val vpnSubnet: String? = null,
)
