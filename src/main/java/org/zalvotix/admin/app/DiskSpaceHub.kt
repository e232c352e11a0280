/*
 * Tracks disk usage and clean-up for each server in Compose snapshot maps keyed by server id, so
 * the UI redraws as they change. Remote work runs as shell scripts over SSH through the
 * controller's coroutine scope, and DiskCli parses the output. Opening a server leads to refresh
 * and then read, which runs three commands in turn and stores one DiskView. Clearing, switching
 * automatic clearing and changing settings each run a command, then either read again or patch the
 * stored view. The steps map and two busy flags stop overlapping runs, and ids pinned by show are
 * skipped by refresh.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

class DiskSpaceHub(private val c: Controller) {

    /**
     * The current DiskView for each server id, replaced whole on every change rather than edited
     * in place.
     */
    val views = mutableStateMapOf<String, DiskView>()
    /**
     * Holds the label of the running clean-up step, and a key here means that server is busy
     * clearing.
     */
    val steps = mutableStateMapOf<String, String>()
    /**
     * Bytes reported freed by the last finished clear, removed when the screen opens or a new
     * clear starts.
     */
    val cleared = mutableStateMapOf<String, Long>()
    val notes = mutableStateMapOf<String, String>()
    var autoBusy by mutableStateOf(false); private set

    /**
     * The dropped flag is set when SSH exits with 255 or the call times out, which read treats as
     * an unreachable server.
     */
    private class Out(val run: RunResult?, val out: String, val dropped: Boolean)

    val sheet: SnapshotStateMap<String, String> = mutableStateMapOf<String, String>()
    var sure by mutableStateOf(false)
    var biggerBusy by mutableStateOf(false); private set

    fun view(id: String): DiskView? = views[id]
    fun cleaning(id: String): Boolean = id in steps

    fun open(s: Server) {
        c.setScreen(Screen.DiskSpace(s.id))
        cleared.remove(s.id)
        notes.remove(s.id)
        refresh(s)
    }

    fun refresh(s: Server, then: () -> Unit = {}) {
        if (s.id in pinned) return
        // An existing view stays on screen while reading again, and LOADING is set only when
        // nothing has been shown yet.
        if (views[s.id] == null) views[s.id] = DiskView(DiskPhase.LOADING)
        c.scope.launch {
            read(s)
            then()
        }
    }

    internal suspend fun read(s: Server) {
        val usage = cmd(s, DiskCli.usageArgs(), 300)
        val u = DiskCli.usage(usage.out)
        // If usage can't be parsed, a dropped connection gives FAILED, while output that came back
        // but didn't parse gives OLD.
        if (u == null) {
            views[s.id] = if (usage.dropped) {
                DiskView(DiskPhase.FAILED,
                    message = "${s.name} didn't answer. Check that it is on, then try again.")
            } else {
                DiskView(DiskPhase.OLD)
            }
            return
        }
        val lo = cmd(s, DiskCli.listArgs(), 300)
        // The safe and bigger lists fall back to empty when they can't be parsed, so READY is
        // still reached whenever usage parsed.
        val safe = DiskCli.safeList(lo.out) ?: emptyList()
        val bl = cmd(s, DiskCli.biggerArgs(), 300)
        val big = DiskCli.bigger(bl.out) ?: emptyList()
        views[s.id] = DiskView(DiskPhase.READY, u, safe, big)
    }

    // ---- "What is taking the space" ----

    fun doBigger(s: Server, b: BiggerItem) {
        // Items that can't be done, or that carry a reason for being blocked, are ignored.
        if (!b.canDo || b.blockedWhy.isNotBlank()) return
        clear(s, listOf(CleanItem(id = b.id, title = b.title, line = b.line,
            bytes = b.savingBytes, why = b.why)))
    }

    fun setBiggerMode(s: Server, b: BiggerItem, mode: String) {
        if (mode !in DiskCli.MODES) return
        setBigger(s, b.autoSetting, mode)
    }

    fun setBiggerKeep(s: Server, b: BiggerItem, n: Int) {
        setBigger(s, b.keepSetting, n.toString())
    }

    private fun setBigger(s: Server, key: String, value: String) {
        val args = DiskCli.settingArgs(key, value) ?: return
        // biggerBusy is one flag for the whole hub, so a settings change on any server blocks
        // changes on every server until it finishes.
        if (biggerBusy) return
        biggerBusy = true
        notes.remove(s.id)
        c.scope.launch {
            try {
                val sent = cmd(s, args, 120)
                // A failure is a dropped call or any exit code other than zero, and success reads
                // the disk again to show the new setting.
                if (sent.dropped || sent.run?.exit != 0) {
                    notes[s.id] = "The choice could not be saved. Try again."
                } else {
                    read(s)
                }
            } finally {
                biggerBusy = false
            }
        }
    }

    /** First big thing whose automatic choice limits it, if the owner has not been told. */
    fun autoNote(s: Server): BiggerItem? {
        // Only READY views can yield a note, and an item counts as told once its "serverId:itemId"
        // key is in settings.
        if (views[s.id]?.phase == DiskPhase.READY) Unit else return null
        return views[s.id]?.bigger?.firstOrNull {
            it.auto && it.canSwitch && "${s.id}:${it.id}" !in c.settings.diskAutoNoted
        }
    }

    fun autoNoted(s: Server, b: BiggerItem) {
        val key = "${s.id}:${b.id}"
        // Settings are written only when the key is new, so repeat calls don't save again.
        if (key !in c.settings.diskAutoNoted) {
            c.updateSettings(c.settings.copy(diskAutoNoted = c.settings.diskAutoNoted + key))
        }
    }

    fun clearAll(s: Server) {
        val safe = views[s.id]?.safe ?: return
        if (safe.isNotEmpty()) clear(s, safe)
    }

    fun clearOne(s: Server, id: String) {
        val item = views[s.id]?.safe?.firstOrNull { it.id == id } ?: return
        clear(s, listOf(item))
    }

    private fun clear(s: Server, items: List<CleanItem>) {
        // The steps entry acts as a per-server lock, so a second clear while one runs is dropped.
        if (cleaning(s.id)) return
        steps[s.id] = "Starting"
        notes.remove(s.id)
        cleared.remove(s.id)
        c.scope.launch {
            val before = views[s.id]?.usage?.usedPercent
            var freed = 0L
            var failed = 0
            var unknown = 0
            try {
                for (item in items) {
                    // Lowercases only the first letter, so the title "Old logs" gives the step
                    // "Clearing old logs".
                    val name = item.title.replaceFirstChar { it.lowercase(Locale.ROOT) }
                    steps[s.id] = "Clearing $name"
                    val out = cmd(s, DiskCli.cleanArgs(item.id), 1800)
                    val results = DiskCli.cleaned(out.out)
                    // Output that can't be parsed counts as unknown, because the clean-up may or
                    // may not have finished.
                    if (results == null) {
                        unknown++
                        continue
                    }
                    // Statuses other than done, failed and refused are not counted.
                    for (r in results) when (r.status) {
                        "done" -> freed += r.freedBytes
                        "failed", "refused" -> failed++
                    }
                }
                steps[s.id] = "Measuring the disk again"
                read(s)
            } finally {
                // The lock is released even if a command throws, but the summary below then does
                // not run.
                steps.remove(s.id)
            }
            cleared[s.id] = freed
            val after = views[s.id]?.usage?.usedPercent
            // With before 91 and after 74 this gives " The disk now shows 74% used (it was 91%)."
            val show = if (after != null) {
                val was = if (before != null) " (it was $before%)" else ""
                " The disk now shows $after% used$was."
            } else {
                " The disk could not be measured again."
            }
            val friendlyNote = buildList {
                if (failed > 0) add(if (failed == 1)
                    "One thing could not be cleared." else "$failed things could not be cleared.")
                if (unknown > 0) add(
                    (if (unknown == 1) "One clean-up" else "$unknown clean-ups") +
                        " didn't answer, so it isn't known whether it finished.$show")
            }
            if (friendlyNote.isNotEmpty()) notes[s.id] = friendlyNote.joinToString(" ")
            // Unknown takes priority over freed, and freed over failed, and the message is flagged
            // whenever anything failed or went unanswered.
            c.say(when {
                unknown > 0 -> "${s.name} didn't confirm the clean-up.$show" +
                    if (freed > 0) " ${DiskCli.words(freed)} was reported cleared." else ""
                freed > 0 -> "Cleared ${DiskCli.words(freed)} on ${s.name}."
                failed > 0 -> "Nothing could be cleared on ${s.name}."
                else -> "Nothing needed clearing on ${s.name}."
            }, failed > 0 || unknown > 0)
        }
    }

    /** The server turning automatic clearing on or off. Not a saved default. */
    fun setAuto(s: Server, on: Boolean) {
        val v = views[s.id]?.takeIf { it.phase == DiskPhase.READY } ?: return
        val usage = v.usage
        // Nothing is sent while another switch runs or when usage already shows the wanted state.
        if (autoBusy || usage != null && usage.autoOn == on) return
        autoBusy = true
        notes.remove(s.id)
        c.scope.launch {
            try {
                val out = cmd(s, DiskCli.autoArgs(on), 120)
                if (out.dropped || out.run?.exit != 0) {
                    notes[s.id] = "The choice could not be saved. Try again."
                } else {
                    // The flag is set from the copied usage rather than by reading again, and
                    // everything else in the view is kept.
                    val changed = usage?.let {
                        DiskUsage(it.totalBytes, it.usedBytes, it.freeBytes, it.usedPercent,
                            it.groups, on, it.autoPercent)
                    }
                    views[s.id] = DiskView(v.phase, changed, v.safe, v.bigger)
                }
            } finally {
                autoBusy = false
            }
        }
    }

    fun running(s: Server): Controller.RunningTask? {
        val step = steps[s.id] ?: return null
        // The task id "disk:<id>" ties the running entry to one server.
        return Controller.RunningTask("disk:${s.id}", s.id, "Clearing space on ${s.name}", step)
    }

    // Switches to the root login where root access was confirmed.
    private fun login(s: Server) =
        if (s.sshUser == "root" || c.caps.rootOk[s.id] != true) s else c.caps.rootTarget(s)

    /**
     * The SSH timeout is the script timeout plus 15 seconds in milliseconds, so 300 seconds gives
     * 315000.
     */
    private suspend fun cmd(s: Server, args: List<String>, timeoutSec: Int): Out {
        val server = login(s)
        val r = withContext(c.p.io) {
            c.ssh.run(SshCall(
                SshTo.OfServer(server), c.bank.who(server), "sh -s",
                MoveCli.script(args, timeoutSec), (timeoutSec + 15) * 1000, false,
            ))
        }
        return Out(r, r.out, r.exit == 255 || r.timedOut)
    }

    private val pinned = HashSet<String>()

    // Shows a fixed view that refresh leaves alone.
    internal fun show(id: String, v: DiskView) {
        // A pinned id stays pinned for the life of the hub, since nothing here removes it.
        views[id] = v
        pinned += id
    }
}
