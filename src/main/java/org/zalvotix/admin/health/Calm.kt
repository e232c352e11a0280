package org.zalvotix.admin.health

import java.util.HashSet
import org.zalvotix.admin.status.CpuSample

/**
 * Quiet monitoring: while the server is doing something expected — updating,
 * mid-backup — down apps that are part of that activity stay quiet. Red is still
 * red the moment it's NOT part of expected activity. The timing memory lives in
 * the small [CalmMemory] passed in.
 */
object Calm {
    /** How long after activity settles a still-down app shows as "starting up". */
    const val GRACE_MS = 180_000L
    /** After this, "Updating…" stops being reassuring and says so honestly. */
    const val UPDATE_LONG_MS = 1_800_000L
    /** Sustained-CPU alarm: at/above this… */
    const val CPU_PCT = 90
    /** …for this long straight. */
    const val CPU_MS = 300_000L

    /** Whether the sustained-CPU alarm should go bad, given the recent samples. */
    fun cpuAlarm(history: List<CpuSample>, now: Long, running: Boolean, slackMs: Long = 90_000): Boolean {
        // A running activity explains high CPU, so the alarm stays off while anything runs.
        if (running) return false
        val recent = history.filter { now - it.at <= CPU_MS }
        if (recent.size < 2) return false
        // With the defaults, the span must reach 300000 - 90000 = 210000 ms before the alarm can
        // trip.
        val span = now - recent.minOf { it.at }
        // Need about a full window of data, not just two fresh samples.
        if (span < CPU_MS - slackMs) return false
        // A missing reading counts as -1, so one null sample keeps the alarm off.
        return recent.all { (it.pct ?: -1) >= CPU_PCT }
    }


    /**
     * Mutates mem, so call this once per poll; the order below matters because later steps read
     * what earlier ones set.
     */
    fun compute(d: HealthDoc, now: Long, mem: CalmMemory): Quiet {
        val act = d.activity
        val running = act?.now?.isNotEmpty() == true
        val updatingNow = act?.updating == true

        // --- update tracking: when this update stream became visible to us.
        if (updatingNow) {
            // Only the first sighting is stored, preferring the server's start time, so the stall
            // clock does not restart on each poll.
            if (mem.updateSeen == 0L) mem.updateSeen = act?.updateStarted ?: now
            mem.wasUpdating = true
        } else {
            // Cleared so the next update starts a fresh stall clock; wasUpdating is left set.
            mem.updateSeen = 0L
        }

        // --- activity bookkeeping: anything now, or anything that just finished.
        val finishedMax = act?.recent?.mapNotNull { it.finishedAt }?.maxOrNull() ?: 0L
        if (running || updatingNow) {
            mem.lastActivity = now
        } else if (finishedMax > mem.lastActivity) {
            mem.lastActivity = finishedMax
        }

        // --- apps named by activity: everything running, plus recently finished
        //     activities, which linger one grace window.
        val recent = act?.recent.orEmpty().filter { (it.finishedAt ?: 0) > now - GRACE_MS }
        val activeApps = (act?.now.orEmpty() + recent).flatMap { it.apps }.toSet()

        // --- quiet down apps: expected when (a) an activity is running or an update
        //     is in progress, (b) anything finished within the last grace window,
        //     (c) the app is named by a current or recent activity, or (d) the app is
        //     still within its first grace window. Otherwise it goes red.
        val down = d.apps.filter { it.down }
        // Apps that are back up are forgotten, so a later outage gets a new first-seen time.
        mem.downSince.keys.retainAll(down.map { it.id }.toSet())
        val quietDown = HashSet<String>()
        val settleMarker = now - GRACE_MS
        val settledRecently = mem.lastActivity > 0 && mem.lastActivity > settleMarker
        for (a in down) {
            // `since` prefers the server's own timestamp; otherwise it is when we
            // first saw the app down.
            val since = a.since ?: mem.downSince.getOrPut(a.id) { now }
            val expected = running || updatingNow || settledRecently ||
                a.id in activeApps ||
                (now - since < GRACE_MS)
            if (expected) quietDown.add(a.id)
        }

        val line = when {
            updatingNow -> {
                // Example: an update first seen at time 0 reads as stalled from 1800000 ms onward.
                val stalled = now - mem.updateSeen >= UPDATE_LONG_MS
                if (stalled) "The update is taking longer than usual" else {
                    val to = act?.updateTo
                    var s = "Updating ZalvoTix" + (if (to != null) " to $to" else "")
                    val appsDown = quietDown.any { id -> d.apps.any { it.id == id && it.down } }
                    s += if (appsDown) " · apps restarting" else "…"
                    s
                }
            }
            // act is non-null here because running requires a non-empty act.now.
            running -> lineOf(act!!.now, quietDown.any { id ->
                d.apps.any { it.id == id && it.down }
            })
            // Idle and quiet: a single clean settle after activity just ended —
            // only while actually recent, not forever after any past backup.
            quietDown.any { id -> d.apps.any { it.id == id && it.down } } &&
                mem.lastActivity > 0 && now - mem.lastActivity < GRACE_MS -> "Apps starting up"
            else -> null
        }
        return Quiet(
            held = quietDown,
            line = line,
            running = running,
            updating = updatingNow,
            updateLong = updatingNow && (now - mem.updateSeen) >= UPDATE_LONG_MS,
            updateTo = act?.updateTo,
        )
    }

    /** "Backing up · apps restarting" — plain words for the running activity. */
    fun lineOf(now: List<ActivityItem>, appsDown: Boolean): String {
        // Throws on an empty list; compute only calls this while something is running.
        val item = now.first()
        val base = item.label.ifBlank {
            when (item.kind.lowercase()) {
                "update", "updating" -> "Updating"
                "backup" -> "Backing up"
                "restore" -> "Restoring"
                "install" -> "Installing"
                else -> "Working"
            }
        }
        // The "apps restarting" hint needs an update or install kind anywhere in the list, not
        // just the first item.
        val inOp = now.any {
            val kind = it.kind.lowercase()
            kind.startsWith("update") || kind.startsWith("install")
        }
        return if (appsDown && inOp) "$base · apps restarting" else base
    }
}
