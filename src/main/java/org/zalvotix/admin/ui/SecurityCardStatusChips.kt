package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.Finding
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.status.LpState
import org.zalvotix.admin.status.ServerStatus

/**
 * The row of small status chips under a server's security summary line.
 *
 * The chips, in order: a problem note, the key check (loading or failed),
 * any weak-login warning, the restart state (loading or restart-needed), the
 * update count, a failing OS auto-update, a waiting container-engine update,
 * the CrowdSec line, and the read-only/owner key label when there is no
 * problem.
 */
@Composable
internal fun SecurityCardStatusChips(
    problem: String?,
    status: ServerStatus?,
    controller: Controller,
    server: Server,
    logins: List<Finding>,
    lp: LpState?,
) {
    // The problem chip comes first and in red; the key label at the end is left out whenever this
    // chip is shown.
    if (problem != null) {
        MetaChip(problem, LpIcons.key, color = Lp.red)
    }
    // A null findings list means the key check has no result yet. A known problem takes the place
    // of this chip.
    if (status != null && controller.bank.findings(server) == null && problem == null) {
        // A failed key check is told apart from one that is still running.
        if (controller.bank.lookFailed[server.id] == true) {
            MetaChip("Couldn't check keys", LpIcons.key, color = Lp.muted)
        } else {
            LoadingChip("Checking keys…")
        }
    }
    for (f in logins) {
        // Every finding id other than "password-auth" is labelled as root password login.
        val text = if (f.id == "password-auth") "Password login on" else "Root password login"
        MetaChip(text, LpIcons.lock, color = Lp.amber)
    }
    // While a restart runs, show that instead of the restart-needed state.
    if (controller.busyVerb(server) == "Restarting") {
        LoadingChip("Restarting…")
    } else if (status?.restartNeeded == true) {
        MetaChip("Restart needed", LpIcons.power, color = Lp.amber)
    }
    // A null or zero update count shows no chip. 1 gives "1 update" and 4 gives "4 updates".
    status?.updates?.takeIf { it > 0 }?.let { count ->
        val text = if (count == 1) "1 update" else "$count updates"
        MetaChip(text, LpIcons.update, color = Lp.cyan)
    }
    // An amber chip when the last automatic OS update run failed.
    lp?.osUpdateResult?.takeIf(::osUpdateFailing)?.let {
        MetaChip("Automatic updates failing", LpIcons.warn, color = Lp.amber)
    }
    // A container-engine update is waiting. Shown in a dim colour.
    if (lp?.engineUpdateWaiting == true) {
        MetaChip("Docker update waiting", LpIcons.download, color = Lp.muted)
    }
    // CrowdSec in green while its daemon runs, in amber when it is down.
    if (lp != null && lp.crowdsecInstalled == true) {
        if (lp.crowdsecRunning == true) {
            // Only a positive count is appended. 7 gives "CrowdSec on · 7 blocked", while null or
            // 0 gives plain "CrowdSec on".
            val decisions = lp.crowdsecDecisions
                ?.takeIf { it > 0 }?.let { " · $it blocked" }.orEmpty()
            MetaChip("CrowdSec on$decisions", LpIcons.shield, color = Lp.green)
        } else {
            MetaChip("CrowdSec stopped", LpIcons.shield, color = Lp.amber)
        }
    }
    if (problem == null) {
        MetaChip(
            text = if (server.readOnlyKey) "Read-only key" else "Your SSH login",
            icon = LpIcons.key,
            color = if (server.readOnlyKey) Lp.green else Lp.muted,
        )
    }
}
