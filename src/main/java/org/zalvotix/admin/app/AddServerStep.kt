package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.WgConfig

// Registers the device's existing key pair on one more server and adds
// that peer to the device. `done` gets the failure message, or the first
// overlapping server name, or null.
internal class AddServerStep(
    private val device: VpnDevice,
    private val hub: DevicesHub,
    private val done: (String?) -> Unit,
    private val cand: Candidate,
    private val server: Server,
) {
    suspend operator fun invoke() {
        // Reuse the card an existing peer was registered with.
        val card = device.peers.firstNotNullOfOrNull { it.card }
        val registered = withContext(hub.c.p.io) {
            if (cand.via == "app") hub.addViaApp(server, device.publicKey, device.platform)
            else hub.addOnServer(server, device.name, device.publicKey, device.platform, card)
        }

        val peer = registered.first
        val regProceed = registered.second
        // On failure the device is left unchanged, and done gets the registration message, which
        // may itself be null.
        if (peer == null) {
            done(regProceed)
            return
        }

        // Any earlier peer for this server is dropped before the new one is appended, so a device
        // keeps at most one peer per server id.
        val withPeer = device.copy(peers = device.peers.filter { it.serverId != server.id } + peer)
        hub.replace(withPeer)
        hub.shown = withPeer.id
        val names = hub.c.servers.associate { it.id to it.name }
        val ov = WgConfig.overlaps(withPeer, names)
        // Only the first overlap is reported; null means success without overlap.
        done(if (ov.isNotEmpty()) ov.first() else null)
    }
}
