package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RestartReadiness
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

/** Why this server's restart light is on, if it is: the status's restart
 *  reason while a restart is needed, otherwise null. */
fun restartWhy(c: Controller, s: Server): String? =
    c.status[s.id]
        ?.takeIf { it.restartNeeded }?.restartReason
        ?.let { "Restart needed · $it" }

/** The fix the readiness check points at: a missing key goes to the
 *  unlock-key fix, anything else to the Setup section. */
private fun fixBeforeRestart(c: Controller, s: Server, r: RestartReadiness) = when {
    r.keyMissing -> NeedsYou.fixUnlockKey(c, s)
    else -> c.openSection(s, ServerSection.SETUP)
}

/** The running tasks of the given server, or of every server when none is
 *  given. Shows nothing while no task runs. */
@Composable
fun RunningTasksCard(c: Controller, server: Server?) {
    // Each task is paired with its server so entries from all servers still know their server.
    // Order follows the server list, then each server's task order.
    val entries = (if (server != null) listOf(server) else c.servers.toList())
        .flatMap { s -> c.runningTasks(s).map { s to it } }
    // Returning before LpCard means no empty card is drawn when nothing runs.
    if (entries.isEmpty()) return
    LpCard {
        CardTitle(LpIcons.clock, "Running tasks",
            if (entries.size == 1) "1 task" else "${entries.size} tasks")
        entries.forEachIndexed { i, entry -> EntryBox(i == 0) { RunningTasksCardEntry(entry) } }
    }
}
