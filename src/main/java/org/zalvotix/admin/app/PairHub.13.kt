package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.VpnInfo
import org.zalvotix.admin.vpn.Wg

class PairHub(internal val controller: Controller, val vpn: SnapshotStateMap<String, VpnInfo>) {
    internal val passwordAsked = HashSet<String>()
    /** Pair from the pending join link, using [password] for the new account. */
    fun join(password: String) {
        val join = pendingJoin ?: return
        // A second call while one join is still running is ignored, so only one redemption is in
        // flight at a time.
        if (phase == PairPhase.WORKING) return
        // A short password fails before any network work, and pendingJoin is kept, so the user can
        // retry.
        if (password.length < 12) {
            phase = PairPhase.FAILED
            message = "Choose a password of at least twelve characters."
            return
        }
        phase = PairPhase.WORKING
        message = "Joining"
        target = join.name
        pairedId = null
        beginSteps(controller.networks.available)
        controller.scope.launch(controller.p.uiDispatcher) {
            val reach = reachable(join.addresses)
            if (reach.isEmpty()) { phase = PairPhase.FAILED; steps.fail(); message = cantReach(""); return@launch }
            steps.sent(controller.p.now())
            // Only the first reachable address is used for redemption and pairing.
            val pick = reach.first()
            // Generate the VPN keys up front when networking is available.
            val vpnKeys = if (controller.networks.available) Wg.generate(controller.p.crypto) else null
            val redeemed = withContext(controller.p.io) { redeemJoin(controller.p, pick, join, password, vpnKeys) }
            if (redeemed is AppResult.Ok) steps.accepted(controller.p.now())
            val errResult = if (redeemed is AppResult.Ok) null else redeemed as AppResult.Err
            val admin = (redeemed as? AppResult.Ok)?.value
            val welcomed = finish(
                if (admin != null) AppResult.Ok(admin.redeemed) else errResult!!,
                join.serverId, join.addresses, join.pins, pick, false,
                pickedSsh = true
            )
            // On failure pendingJoin is kept, so the same link can be retried. It is cleared only
            // after finish succeeds.
            if (!welcomed) { steps.fail(); return@launch }
            pendingJoin = null
            val paired = admin?.let { a -> controller.servers.firstOrNull { it.paired?.serverId == a.redeemed.serverId } }
            // Join the invite's VPN; a reported provisioning failure becomes the
            // message instead of failing the pairing.
            val vi = admin?.vpn
            // The VPN is joined only when the paired server was found, keys were generated, and
            // the redeemed result carries VPN info.
            val vpnWarning = if (paired != null && vpnKeys != null && vi != null) {
                vi.failed?.let { vpnWhy(it) } ?: joinVpn(paired, vpnKeys, vi)
            } else null
            steps.saved(controller.p.now())
            if (paired != null) settle(paired, false)
            steps.connected(controller.p.now())
            phase = PairPhase.DONE
            // The pairing stays DONE, and a VPN problem only replaces the message.
            if (vpnWarning != null) message = vpnWarning
            if (paired != null) { askPassword(paired.id) }
            // Hand the typed password to app protection unless the server still
            // needs its own password.
            val ownOwn = paired?.paired?.needsPassword == true
            if (paired != null && !ownOwn) controller.firstPassword.afterJoin(paired, password)
        }
    }

    /**
     * When the server still needs its own password, record it in [passwordAsked]
     * and open the ChoosePassword screen for it.
     */
    internal fun askPassword(serverId: String) {
        val server = controller.servers.firstOrNull { it.id == serverId } ?: return
        if (server.paired?.needsPassword == true) {
            // Recording the id makes passwordTick ask each server at most once for the life of
            // this PairHub.
            passwordAsked.add(server.id)
            controller.go(Screen.ChoosePassword(server.id))
        }
    }

    /**
     * From the home screen, past the intro and the gates, ask for the password of
     * the first online paired server that still needs one and was not asked yet.
     */
    fun passwordTick() {
        if (controller.demo) return
        if (controller.screen != Screen.Home) return
        if (controller.introStage != Controller.IntroStage.NONE || controller.termsGate || controller.vpnGateShown) return
        val next = controller.servers.firstOrNull { sv ->
            sv.paired?.needsPassword == true && sv.id !in passwordAsked &&
                controller.reach[sv.id] == Reach.ONLINE
        } ?: return
        askPassword(next.id)
    }

}
