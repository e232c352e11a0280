package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.InviteVpn
import org.zalvotix.admin.oneapp.VpnMade
import org.zalvotix.admin.vpn.DevicePeer
import org.zalvotix.admin.vpn.PeerChecks
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

class PairHub(internal val controller: Controller) {

    private var deviceName: String? = null

    /** Notes keyed by server id; a server's note is cleared once its private network is joined. */
    private val vpnNote = mutableStateMapOf<String, Pair<String, String>>()

    /**
     * Joins the private network the server made for this invite, and stores the result on this device.
     * Returns a message for the user, or null when there is nothing to say.
     */
    private suspend fun joinVpn(s: Server, k: WgKeys, v0: InviteVpn?, admin: Boolean = false): String? {
        // A missing block still counts as signed in, so the user gets a message rather than an
        // error.
        if (v0 == null) {
            controller.p.log("joinVpn: the answer carried no vpn block")
            return "Signed in, but the server did not offer a private network."
        }
        var v: InviteVpn = v0
        if (v.pending) {
            // The server is still making the network: ask again, a bounded number of times.
            var made: VpnMade? = null
            // Up to 8 tries 1.5 s apart, so about 12 s at most. Once a finished answer arrives,
            // the remaining tries do nothing, since repeat cannot stop early.
            repeat(8) {
                if (made == null) {
                    withContext(controller.p.io) { delay(1500) }
                    val r = withContext(controller.p.io) { controller.p.serverApi.joinVpn(s) }
                    // An error, an empty answer or one still pending counts as a failed try and
                    // the polling goes on.
                    if (r is AppResult.Ok && r.value != null && !r.value!!.pending) made = r.value
                }
            }
            if (made == null) {
                controller.p.log("joinVpn: the server is still making the network")
                return "Signed in. The private network is still being set up: open the app again in a minute."
            }
            // Built from the finished answer, but perPerson comes from the first invite block
            // because the polled answer is not asked for it.
            v = InviteVpn(false, v0.perPerson, made!!.name, made!!.address, null,
                made!!.serverPublicKey, made!!.endpoint,
                made!!.lanEndpoint, made!!.allowedIps, made!!.keepalive)
        }
        val address = v.address ?: return "Signed in, but the private network gave no address."
        val serverPub = v.serverPublicKey ?: return "Signed in, but the private network gave no server key."
        // This name is both the peer's fallback name and the key, with the public key, for finding
        // this device's earlier record.
        val who = Wg.nameFrom(controller.enroll.deviceName())
        controller.p.log("joinVpn: pieces ok")
        // One record shared by every network on the device.
        // Each server adds a peer to it.
        val peer = PeerChecks.checked(DevicePeer(s.id, v.deviceName.ifBlank { who },
            address.substringBefore('/'), serverPub,
            v.endpoint, v.lanEndpoint,
            (v.allowedIps ?: (address.substringBefore('/') + "/32"))
                .ifBlank { address.substringBefore('/') + "/32" }.substringBefore(',').trim(),
            v.keepalive, null, "app", allowedOwn = v.allowedOwn)) ?: run {
                controller.p.log("joinVpn: the details were refused by the checks")
                return "Signed in, but the server sent private-network details this app does not accept."
            }
        // A record counts as the same device only when both its name and its public key match.
        val dupe = controller.settings.vpnDevices.firstOrNull { it.name == who && it.publicKey == k.publicKey }
        // Any earlier peer for this server is swapped out, and peers for other servers stay.
        val dev = dupe?.copy(peers = dupe.peers.filter { it.serverId != s.id } + peer)
            ?: VpnDevice(id = newId(), name = who, type = controller.p.device.kind, publicKey = k.publicKey,
                created = controller.p.now(), peers = listOf(peer), updated = controller.p.now(),
                deviceId = controller.enroll.deviceId())
        // Saved only for a device that did not exist before.
        if (dupe == null) controller.devices.keepPrivateKey(dev, k.privateKey)
        // Replaces this device's earlier record; a new device also drops same-named
        // records that reach only this server.
        controller.updateSettings(controller.settings.copy(vpnDevices =
            controller.settings.vpnDevices.filter {
                // Same-named records that also reach other servers are kept.
                it.id != dev.id && !(dupe == null && it.name == who &&
                    it.peers.all { p2 -> p2.serverId == s.id }) } + dev))
        controller.p.log("joinVpn stored net=" + controller.networks.netIdOf(s.id) + " peers=" + dev.peers.size + " sameDevice=" + (dupe != null))
        vpnNote.remove(s.id)
        controller.networks.wantNow(s.id)
        // A failure here is logged, not raised.
        try { controller.networks.useDevice(dev) }
        catch (e: Throwable) { controller.p.log("joinVpn useDevice failed: " + e.javaClass.simpleName) }
        // Without per-person limits a device that is not an admin reaches nothing yet.
        return if (v.perPerson || admin) null else
            "Signed in and on the private network. This server hasn't turned " +
            "on per-person limits, so this device reaches nothing there yet."
    }

    companion object
}
