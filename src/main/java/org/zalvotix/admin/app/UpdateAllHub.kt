package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.UpdateRow.State
import org.zalvotix.admin.health.HealthDoc
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Update everything that has one waiting, across every live server this phone has SSH for,
 * leaving out servers paired as members.
 *
 * ZalvoTix and its apps update over SSH, one command at a time. Anything else is handed to the
 * controller's own update for that server.
 */
class UpdateAllHub(private val c: Controller) {

    var open by mutableStateOf(false)
    val rows = mutableStateListOf<UpdateRow>()
    var running by mutableStateOf(false)

    /** What is waiting on a server, one line each: the ZalvoTix core and any of its applications. */
    fun waitingOf(d: HealthDoc): List<String> =
        (if (d.coreUpdate) listOf("ZalvoTix" + (d.coreLatest?.let { " $it" } ?: "")) else emptyList()) +
            d.appUpdates.map { HealthView.pretty(it.app) + updateWords(it.current, it.available) }

    /** Every live server this phone can update over SSH with something to apply, plus its health read. */
    fun waiting(): List<Pair<Server, HealthDoc>> =
        c.liveServers()
            // Only servers this phone can actually apply over SSH are offered in the bulk updater.
            .filter { it.paired?.isMember != true && c.hasSsh(it) }
            .mapNotNull { s -> c.health.doc(s)?.takeIf { it.updatesWaiting > 0 }?.let { s to it } }

    fun count() = waiting().size

    /** Open the screen, queued with whatever is waiting. Does not start anything. */
    fun show() {
        // While a run is in progress the rows show its progress, so they are reopened as they are
        // rather than rebuilt.
        if (running) { open = true; return }
        rows.clear()
        waiting().forEach { (s, d) -> rows += UpdateRow(s, waitingOf(d)) }
        open = true
    }

    /** Just this one server. Nothing starts until [start] is called. */
    fun showFor(s: Server) {
        // Same as show: a running update keeps its rows.
        if (running) { open = true; return }
        rows.clear()
        c.health.doc(s)?.takeIf { it.updatesWaiting > 0 }?.let { rows += UpdateRow(s, waitingOf(it)) }
        // The screen opens only when this server has something waiting.
        open = rows.isNotEmpty()
    }

    /**
     * The screen stays open until the run finishes.
     */
    fun close() { if (!running) open = false }

    /** The server whose single-server confirmation is open, or null. */
    var one by mutableStateOf<org.zalvotix.admin.model.Server?>(null)

    /** Open the per-server updater, refreshing its health read first. */
    fun ask(s: org.zalvotix.admin.model.Server) {
        c.health.refresh(s)
        one = s
    }

    fun closeOne() { one = null }

    /** What the updater will apply on this server. Without a health read it falls back to "ZalvoTix"
     *  when the panel says an update is available. Each item carries the version it moves to, where known. */
    fun pendingOf(s: org.zalvotix.admin.model.Server): List<PendingItem> =
        pendingItems(c.health.doc(s), s.paired?.updateAvailable == true)

    class PendingItem(val name: String, val from: String?, val to: String?) {
        val line: String
            get() {
                val target = to?.ifBlank { null }
                if (target == null) return name
                val was = from?.ifBlank { null }
                // Example: from "1.2", to "1.3" gives "Name 1.2 → 1.3"; equal versions give "Name
                // 1.3"; a blank target gives just the name.
                return if (was == null || was.trim() == target.trim()) "$name $target" else "$name $was → $target"
            }
    }

    /** The mapping from a health read to what the updater would apply. With no health read it only
     *  names ZalvoTix, and only when the panel flags an update. */
    companion object {
        fun pendingItems(d: HealthDoc?, panelUpdates: Boolean): List<PendingItem> {
            if (d == null) return if (panelUpdates) listOf(PendingItem("ZalvoTix", null, null)) else emptyList()
            // At the basic level only the count of system updates is known.
            if (d.basic) {
                val n = d.osUpdates ?: 0
                return if (n > 0) listOf(PendingItem(org.zalvotix.admin.model.plural(n, "system update"), null, null)) else emptyList()
            }
            return (if (d.coreUpdate) listOf(PendingItem("ZalvoTix", null, d.coreLatest)) else emptyList()) +
                d.appUpdates.map {
                    // substringBefore returns the whole string when " · " is absent.
                    PendingItem(HealthView.pretty(it.app),
                        it.current?.substringBefore(" · "),
                        it.available?.substringBefore(" · "))
                }
        }
    }

    /** The version wording for an application update line: the version it moves to, " (new build)" when
     *  that is the current one, or blank when it is not known. */
    fun updateWords(current: String?, available: String?): String {
        // Keeps the part before " · ". Example: "2.1 · abc" gives "2.1"; when current is also
        // "2.1" the line reads " (new build)".
        val to = available?.substringBefore(" · ")?.trim().orEmpty()
        if (to.isBlank()) return ""
        return if (current != null && to == current.substringBefore(" · ").trim()) " (new build)" else " $to"
    }

    /** Apply the one confirmed server's pending updates. */
    fun confirmOne(s: org.zalvotix.admin.model.Server) {
        val d = c.health.doc(s)
        one = null
        // Basic reads go to the controller's update even when the core is flagged.
        if (d != null && (d.coreUpdate || d.appUpdates.isNotEmpty()) && !d.basic) {
            // A bulk run keeps its rows; this server is left for after it, and the user is told.
            if (running) { open = true; c.say("Updates are still running. Update ${s.name} once they finish.", true); return }
            // ZalvoTix or one of its apps is waiting, applied over SSH one step at a time.
            rows.clear(); rows += UpdateRow(s, waitingOf(d)); open = true; start()
        } else {
            // Anything else goes to the controller's own update for this server.
            c.updateNow(s)
        }
    }

    /** Press the button. Updates one server at a time. */
    fun start() {
        // Guards against a second run over the same rows and against starting with nothing queued.
        if (running || rows.isEmpty()) return
        running = true
        c.scope.launch {
            // Iterate a copy so the loop is not disturbed if the list changes during the run; the
            // finally clears running even when an update throws or the scope is cancelled.
            try { rows.toList().forEach { update(it) } } finally { running = false }
        }
    }

    private suspend fun update(r: UpdateRow) {
        val s = r.server
        val doc = c.health.doc(s)
        // Without a reachable server and a health read there is nothing to build steps from, so
        // the row fails at once.
        if (c.reach[s.id] != Reach.ONLINE || doc == null) { r.state = State.FAILED; r.note = "${s.name} isn't answering."; return }

        r.state = State.WORKING

        val steps = mutableListOf<Array<String>>().apply {
            // Only apps that LpCli can update plainly get a step.
            if (doc.coreUpdate) add(arrayOf("update", "apply"))
            // Apps that LpCli.plain rejects get no step and stay waiting after this run.
            doc.appUpdates.forEach { if (LpCli.plain(it.app)) add(arrayOf("app", "update", it.app)) }
        }
        var done = 0
        // When the footprint needs updating too, the core update is applied on its own first.
        if (doc.coreUpdate && doc.footprintUpdate) {
            val down = c.health.lp(s, "update", "apply", timeoutSec = 1800)
            val out = plainText(down.out)
            val why: String? = when {
                down.exit == 0 -> null
                // Parts that need root are handed to the server tools.
                out.contains("system components") || out.contains("as root") || out.contains("Finish it as root") ->
                    c.tools.updateRootParts(s)
                out.contains("lp-no-cli") -> "ZalvoTix isn't on ${s.name}."
                down.exit == 255 -> "Lost the connection to ${s.name}. It may be restarting."
                else -> out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(140) ?: "${s.name} refused."
            }
            if (why != null) {
                r.state = State.FAILED; r.note = why
                c.health.refresh(s)
                return
            }
            // Only the core step starts with "update"; app steps start with "app", so just the
            // core step is dropped after it succeeded above.
            steps.removeAll { it[0] == "update" }
            if (steps.isEmpty()) {
                r.state = State.DONE; r.note = "Updated, system parts included"
                c.health.refresh(s); return
            }
            // Counts the core update already applied, so later notes include it.
            done = 1
        }
        // Run the steps as one task when the controller takes it; otherwise one by one below.
        if (steps.isNotEmpty() && run {
                val ok = CompletableDeferred<Int>()
                val host = c.startTask(s, "Update: ${s.name}", Commands.zalvotixSteps(steps.map { it.toList() }), false, false) { ok.complete(it) }
                if (!host) return@run false
                // Wait for the task to finish.
                val code = ok.await()
                r.state = if (code == 0) State.DONE else State.FAILED
                // The count includes a core step already applied on its own. Example: two app
                // steps plus done = 1 reads "3 updates done".
                r.note = if (code == 0) if (steps.size + done == 1) "Updated" else "${steps.size + done} updates done"
                         else if (code == 255) "Lost the connection to ${s.name}. It may be restarting."
                         else "Didn't finish. Open the Update tab on ${s.name} to see why."
                c.health.refresh(s)
                return@run true
            }) return

        // Keeps the separately applied core step in the total. Example: core applied on its own
        // (already = 1), two app steps, the second fails with done = 2, so the note reads "2 of 3
        // done. " followed by the reason.
        val already = done
        for (step in steps) {
            val res = c.health.lp(s, *step, timeoutSec = 1800)
            val why: String? = when {
                res.out.contains("lp-no-cli") -> "ZalvoTix isn't on ${s.name}."
                res.exit == 255 -> "Lost the connection to ${s.name}. It may be restarting."
                res.timedOut || res.exit == 124 -> "It took too long. Look at ${s.name}."
                // A reply with "Unknown" or "Usage" is taken to mean the server's ZalvoTix
                // lacks the command.
                res.exit != 0 -> res.out.lineSequence().map { it.trim() }.lastOrNull { it.isNotBlank() }?.take(140)
                    ?.let { if (it.contains("Unknown", ignoreCase = true) || it.contains("Usage", ignoreCase = true)) "Needs ZalvoTix 0.10.58." else it }
                    ?: "${s.name} refused."
                else -> null
            }
            if (why != null) {
                r.state = State.FAILED
                r.note = (if (done > 0) "$done of ${steps.size + already} done. " else "") + why
                c.health.refresh(s)
                return
            }
            done++
        }

        r.state = State.DONE
        r.note = if (done == 1) "Updated" else "$done updates done"
        // Read health again so what is waiting is current.
        c.health.refresh(s)
    }
}
