package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.oneapp.InviteRedeemed
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.vpn.WgKeys

class PairHub(
    private val controller: Controller,
    val vpn: SnapshotStateMap<String, VpnInfo> = mutableStateMapOf(),
    /** servers where this device was given no SSH login, by id and the reason */
    val sshKeyFailed: SnapshotStateMap<String, String> = mutableStateMapOf(),
    /** servers that did not make this device's private network, by id, with a headline and the details */
    val vpnNote: SnapshotStateMap<String, Pair<String, String>> = mutableStateMapOf(),
    /** servers whose disk unlock is still pending, by id and when that was noted */
    val unlockPending: SnapshotStateMap<String, Long> = mutableStateMapOf(),
) {

    /**
     * What follows a successful pairing.
     *
     * Stores the SSH login details and host keys the pairing answer carried, records why no SSH login
     * or no private network was given, joins the server's private network, and then waits up to
     * 30 seconds for that network to connect before telling how it went.
     */
    internal suspend fun afterPairing(redeemed: InviteRedeemed, wg: WgKeys?, sshPub: String?) {
        val paired = controller.servers.firstOrNull { it.paired?.serverId == redeemed.redeemed.serverId } ?: return
        // Store the SSH login the server gave this device.
        redeemed.ssh?.let { ssh ->
            if (ssh.failed == null) {
                // Looks the server up again by id so the update starts from its latest stored
                // state; falls back to the earlier match if it is no longer listed.
                val current = controller.servers.firstOrNull { it.id == paired.id } ?: paired
                val sshUser = ssh.user ?: current.sshUser
                val sshPort = ssh.port ?: current.sshPort
                // An empty host key list in the answer counts as none, so keys already stored are
                // kept.
                val hostKeys = ssh.hostKeys.takeIf { it.isNotEmpty() } ?: current.hostKeys
                var sshPaired = current.copy(sshUser = sshUser, sshPort = sshPort, hostKeys = hostKeys)
                if (ssh.unlockPending) unlockPending[paired.id] = controller.p.now()
                // The answer's unlock details win; where it has none, the earlier values stand.
                sshPaired.paired?.let { p ->
                    sshPaired = sshPaired.copy(paired = p.copy(
                        diskUnlock = ssh.diskUnlock ?: p.diskUnlock,
                        keyInUnlock = ssh.keyInUnlock ?: p.keyInUnlock,
                    ))
                }
                controller.upsert(sshPaired)
                // Pin the SSH host keys from the pairing answer now rather than at the first SSH connection.
                pinHostKeys(sshPaired)
                // Record the key the server was given, unless it reports that it got none.
                if (sshPub != null && ssh.status != "no-key") {
                    // Recorded against the server as it was before this update.
                    controller.enroll.recordKey(current, sshPub)
                }
            }
        }

        // Keep the reason no SSH login was given where the server screen can show it.
        redeemed.ssh?.let { ssh ->
            ssh.failed?.let { failed ->
                sshKeyFailed[paired.id] = ssh.why ?: "${paired.name} gave this device no SSH login ($failed)."
                controller.p.log("afterPairing: the server gave no SSH login ($failed)")
            }
        }

        // An answer without network details ends here with no message set.
        val vpn = redeemed.vpn ?: return

        // The answer carried no tunnel keys, so there is no network to join.
        if (wg == null) return

        // A server that would not make this device's network is noted and notified about.
        if (vpn.failed != null) {
            // Any device kind other than "android" is called a computer.
            val who = if (controller.p.device.kind == "android") "phone" else "computer"
            vpnNote[paired.id] = "Paired, but ${paired.name} didn't make this $who's private network." to
                listOfNotNull(vpn.error, vpnWhy(vpn.failed)).joinToString("\n\n")
            controller.p.log("afterPairing: the server refused the network (${vpn.failed})")
            controller.p.notifier.notify(
                "${paired.name} couldn't add this $who's private network",
                "Open ${paired.name} and press Fix it.")
        }

        // A refusal with a known explanation is shown instead of joining.
        var failure: String? = vpn.failed?.let { vpnWhy(it) }

        // Joining is tried only when no explanation was found, so a refusal that vpnWhy cannot
        // explain still reaches joinVpn.
        if (failure == null) failure = joinVpn(paired, wg, vpn, vpn.admin)
        controller.p.log("afterPairing: ${if (failure != null) "no network" else "network stored"}")
        if (failure != null) {
            setMessage(failure)
            return
        }

        setMessage("Joining ${paired.name}'s private network")

        controller.networks.connectAll()
        // Cleared before announcing, so the add below returns false only if announce put this id
        // back.
        controller.networks.addedTold.remove(paired.id)
        val announced = controller.networks.announce(paired)
        if (announced != null) {
            setMessage(announced)
            // Setup words or a blocker need the user first, so there is no waiting for the tunnel.
            if (controller.networks.setupWords() != null || controller.networks.blockedBy != null) return
        } else {
            setMessage("${paired.name}'s private network was added to LibreVPN.")
            // Notify only if this network was not already told about.
            if (controller.networks.addedTold.add(paired.id))
                controller.p.notifier.notify("${paired.name}'s private network was added to LibreVPN",
                    "It starts by itself whenever it is needed.")
        }

        // Wait for the tunnel to connect, stopping early when the network is blocked.
        val tunnelDeadline = 30000
        val tunnelStep = 100
        // 30000 / 100 gives 300 checks, so about 30 seconds plus the time each check takes.
        for (i in 0 until tunnelDeadline step tunnelStep) {
            val tunnel = controller.networks.rows().firstOrNull { it.serverId == paired.id }
            if (tunnel != null && controller.networks.state(tunnel) == NetState.Done) {
                setMessage("${paired.name}'s private network was added to LibreVPN and is connected.")
                return
            }
            if (controller.networks.blockedBy != null) {
                val blocked = controller.networks.blockedNotice()
                // With a blocker but no notice text, the message is set to empty.
                setMessage(blocked ?: "")
                return
            }
            withContext(controller.p.io) { delay(tunnelStep.toLong()) }
        }

        // Reached only after all 300 checks saw neither a connected tunnel nor a blocker.
        setMessage("Paired. The private network is on but has not answered yet.")
    }

}
