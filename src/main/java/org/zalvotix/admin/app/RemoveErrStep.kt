package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.Wg

// Removes the peer from the server, through the paired app when
// peer.via is "app", else with the helper over SSH. A peer that is
// already gone counts as removed. Returns an error message, or null.
internal class RemoveErrStep(
    private val peer: DevicePeer,
    private val hub: DevicesHub,
    private val server: Server,
) {
    suspend operator fun invoke(): String? {
        if (peer.via == "app") {
            // The app's "not_found" counts as already removed; any result that is not Err is
            // success.
            return when (val r = hub.c.pair.onServerPublic(server) { s, u, k -> hub.c.pair.api.vpnDelete(s, u, k) }) {
                is AppResult.Err -> if (r.code == "not_found") null else r.message
                else -> null
            }
        }
        require(Wg.validName(peer.remoteName))
        // As root the helper runs directly; otherwise sudo -n fails instead of prompting for a
        // password.
        val cmd = "H=${hub.helper}; if [ \"\$(id -u)\" = 0 ]; then \"\$H\" device remove '${peer.remoteName}'; else sudo -n \"\$H\" device remove '${peer.remoteName}'; fi"
        val (r, netErr) = hub.c.adopt.login(server, cmd, 60_000)
        if (r == null) return netErr
        if (r.exit == 0) return null
        // Checked case-insensitively across stdout and stderr, so a device already gone counts as
        // removed.
        if ("no such device" in (r.out + r.err).lowercase()) return null
        // The last non-blank stdout line becomes the message, capped at 160 characters.
        val err = r.out.lineSequence().filter { it.isNotBlank() }.lastOrNull()?.take(160) ?: "The server said no."
        return err
    }
}
