package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppLink
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.InviteVpn
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.vpn.VpnDevice
import org.zalvotix.admin.vpn.Wg
import org.zalvotix.admin.vpn.WgKeys

// The invite flow, which redeems a code on the server and then joins the private network, and
// the rejoin path for a device that already has its network key.
class PairHub(
    internal val controller: Controller,
    val vpn: SnapshotStateMap<String, VpnInfo>,
) {
    fun invite(link: AppLink.Invite) {
        // A second invite while one is running is ignored, not queued.
        if (phase == PairPhase.WORKING) return
        phase = PairPhase.WORKING
        message = "Looking for ${link.name.ifBlank { "the server" }}"
        target = link.name
        // Cleared so a result from an earlier pairing is not shown for this one.
        pairedId = null
        beginSteps(network = true)
        controller.scope.launch(controller.p.uiDispatcher) {
            detail = ""
            // The key pair is made before redeeming because its public half goes in the request;
            // the same pair is later used to join the network.
            val k = Wg.generate(controller.p.crypto)
            val started = controller.p.now()
            controller.p.log("invite: redeeming on ${link.addresses.size} address(es)")
            // The send callback marks step 1 only the first time (steps.at < 1), even when several
            // addresses are tried.
            val (redeemed, address, error) = redeemOn(
                link.addresses, link.pins, true,
                { if (steps.at < 1) took("1 reaching the server"); steps.sent(controller.p.now()) },
            ) { u, pin, w ->
                api.inviteRedeem(u, link.code, k.publicKey, deviceName, controller.p.device.kind,
                    "0.41.61", controller.enroll.deviceId(), pin, w)
            }
            val took = controller.p.now() - started
            controller.p.log("invite: answer after ${took}ms: ${if (redeemed is AppResult.Ok) "ok" else (redeemed as AppResult.Err).let { "${it.code}${if (it.offline) " (no answer)" else ""}" }}")

            if (redeemed !is AppResult.Ok) {
                val err = redeemed as AppResult.Err
                phase = PairPhase.FAILED
                steps.fail()
                // Offline here may also mean a code that is used up, so it is said as a likelihood.
                if (err.offline) {
                    message = cantReach(link.name) + " If it answered slowly, the code may be used up: make a new one."
                    detail = error
                } else {
                    message = inviteWhy(err)
                }
                return@launch
            }
            took("2 code checked, private connection and SSH key made by the server")
            steps.accepted(controller.p.now())
            val value = redeemed.value

            val oneApp = AppResult.Ok(value.redeemed)
            // When the link carries no addresses, the one that answered the redeem is stored
            // instead. A false result ends the flow here.
            if (!finish(oneApp, link.serverId, link.addresses.ifEmpty { listOf(address) },
                    link.pins, address, false, invited = true)) return@launch

            // Looked up by the server id from the answer, not the link. With no match, the network
            // join and settle are skipped, but the flow still ends as DONE.
            val paired = controller.servers.firstOrNull { it.paired?.serverId == value.redeemed.serverId }
            val networkMsg = paired?.let { joinVpn(it, k, value.vpn) }
            took("3 keys saved")
            steps.saved(controller.p.now())
            paired?.let { settle(it, expectNetwork = false) }
            took("4 first look at the server")
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            // A message from joinVpn replaces the signed-in text, though the phase stays DONE.
            message = networkMsg ?: ("You are signed in. You see what " +
                (value.redeemed.serverName.ifBlank { "this server" }) + " gives you.")
            paired?.let { askPassword(it.id) }
        }
    }

    /** Why an invite was refused, in the words a person needs. */
    private fun inviteWhy(e: AppResult.Err): String = when (e.code) {
        "bad_code" -> "That code didn't work. It may already be used, cancelled or out of time (invites work once). Make a new one on the server and try again."
        "slow_down" -> "Too many tries. Wait a few minutes, then try again."
        "vpn_off" -> "The server's private network is switched off, so a phone can't join it yet. Switch it on in the server's settings, then try the same code again."
        else -> e.message.ifBlank { "The server refused the code." }
    }

    /** Joins the private network of [s] again with this device's own stored key.
     *  Returns null when the network was stored, otherwise a message that sends the
     *  person back to pairing with a code. */
    suspend fun rejoinNetwork(s: Server): String? {
        val me: VpnDevice? = controller.networks.me()
        val privateKey = me?.let { controller.devices.privateKey(it) }
        // Both the device record and its stored private key are needed; either missing sends the
        // person back to pairing.
        val keys = if (me != null && privateKey != null) WgKeys(privateKey, me.publicKey) else null
        if (keys == null) {
            controller.p.log("rejoin: this device has no key of its own for the network")
            return "This " + (if (controller.p.device.kind == "android") "phone" else "computer") +
                " no longer has the key for " + s.name + "'s private network. Pair again with a code."
        }
        val network = InviteVpn(true, true, "", null, null, null, null, null, null, 25)
        val failed = joinVpn(s, keys, network, admin = true)
        controller.p.log("rejoin: " + (if (failed == null) "network stored" else "not stored"))
        // A null result means the network was stored.
        return if (failed != null) s.name + " wouldn't give the network back from here. Pair again with a code." else null
    }
}
