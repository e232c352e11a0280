package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.AppUpdate
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.LogView
import org.zalvotix.admin.health.Logs
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Drives the app control panel: which app is open, its fetched logs, and the
 * restart, update and backup actions, all handed on to the health hub.
 */
class AppHub(private val c: Controller) {

    /** The app whose panel is open right now, if any. */
    var open by mutableStateOf<OpenApp?>(null)

    // Keyed by server id and app name, so two servers can hold one open at once.
    val logs = mutableStateMapOf<String, LogView>()
    val logError = mutableStateMapOf<String, String>()
    val logBusy = mutableStateMapOf<String, Boolean>()

    fun open(s: Server, app: String) { open = OpenApp(s.id, app) }
    fun close() { open = null }

    private fun key(s: Server, app: String) = "${s.id}:$app"

    /** This app's update standing, taken from the server's health doc. */
    fun updateOf(s: Server, app: String): AppUpdate? =
        c.health.doc(s)?.appUpdates?.firstOrNull { it.app == app }

    /** When this app last backed up, or why it shows none. */
    fun backupLine(s: Server, app: String): String? {
        val doc = c.health.doc(s) ?: return null
        val backups = doc.backupsAvailable
        if (!backups) return null
        val b = doc.backups.firstOrNull { it.app == app } ?: return "Not part of the backups"
        val newest = b.newestMs ?: return "No backup yet"
        return "Last backup ${HealthView.agoDays(newest, c.p.now())}"
    }

    suspend fun loadLogs(s: Server, app: String) {
        val k = key(s, app)
        // Apps this check rejects get no log fetch at all, and busy and error stay untouched, so
        // the panel shows neither.
        if (!LpCli.plain(app)) return
        logBusy[k] = true
        // A new attempt drops the old error first, but logs from an earlier success stay until
        // this load succeeds.
        logError.remove(k)
        try {
            // Only the SSH call runs on the IO context; the state maps are updated here.
            val r = withContext(c.p.io) {
                c.ssh.run(SshCall(
                    SshTo.OfServer(s), c.bank.who(s), "sh -s",
                    Logs.script(app), 40_000))
            }
            when {
                // ssh itself exits with 255 when the connection or login fails, as opposed to the
                // remote script's own exit code.
                r.exit == 255 -> logError[k] = "Couldn't reach ${s.name} over SSH."
                // The Docker marker is checked before the container marker, so a missing Docker
                // wins.
                r.out.contains("lp-no-docker") ->
                    logError[k] = "${Brand.name} couldn't find Docker on ${s.name} for this login."
                r.out.contains("lp-no-container") ->
                    logError[k] = "${HealthView.pretty(app)} has no containers on ${s.name}."
                else -> logs[k] = Logs.explain(r.out)
            }
        } finally {
            // Runs even when the call throws, so the busy flag can't stick; the exception still
            // reaches the caller.
            logBusy.remove(k)
        }
    }

    fun logsOf(s: Server, app: String): LogView? = logs[key(s, app)]
    /** Hides this app's logs when they are shown, else fetches them to show. */
    fun toggleLogs(s: Server, app: String) {
        if (logs.remove(key(s, app)) == null) c.scope.launch { loadLogs(s, app) }
    }
    fun errorOf(s: Server, app: String): String? = logError[key(s, app)]
    /**
     * An absent key reads as null, which counts as not busy.
     */
    fun busy(s: Server, app: String): Boolean = logBusy[key(s, app)] == true

    /** Restart this app through the health hub. */
    fun restart(s: Server, app: String) {
        // Returns at once; the restart runs later on the controller's scope.
        c.scope.launch { c.health.restart(s, app) }
    }

    /** Update this app through the health hub. */
    fun update(s: Server, app: String) {
        c.scope.launch { c.health.update(s, app) }
    }

    /** Whether a console can be opened where this app runs: its server answers over ssh. */
    fun hasTerminal(s: Server, app: String): Boolean = c.hasSsh(s)

    /** Leaves the panel for a terminal on the app's server. */
    fun openConsole(s: Server, app: String) {
        close(); c.openTerminal(s)
    }

    /** Back this app up now through the health hub. */
    fun backUp(s: Server, app: String) {
        c.scope.launch { c.health.backUp(s, app) }
    }
}
