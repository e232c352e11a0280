/*
 * Collects per-server daily uptime samples and event counts, and periodically turns them into a
 * weekly summary notification. Samples build up in an in-memory map that overlays the saved
 * settings. sample writes that map back once ten minutes have passed since the last flush, and
 * tick always writes it back before building a report. tick must be called repeatedly: its first
 * run only stamps lastSent, and later runs report once the next due time passes, then reset the
 * counts. All persistence goes through the controller's updateSettings.
 */
package org.zalvotix.admin.app

import java.util.HashMap

import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Light
import org.zalvotix.admin.health.WeekRow
import org.zalvotix.admin.health.Weekly
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.UptimeDay
import org.zalvotix.admin.model.WeeklyState
import org.zalvotix.admin.status.AlertKind

class WeeklyHub(private val c: Controller) {

    /**
     * Unsaved per-server day lists; days prefers these over the saved copy.
     */
    private val tally = HashMap<String, List<UptimeDay>>()
    private var flushed = 0L

    private fun offset() = c.notices.offsetMs().toLong()
    fun today() = Weekly.dayOf(c.p.now(), offset())

    fun days(id: String): List<UptimeDay> = tally[id] ?: c.settings.uptime[id] ?: emptyList()

    fun uptime(id: String, days: Int) = Weekly.uptime(this.days(id), today(), days)

    fun sample(id: String, r: Reach, expected: Boolean) {
        // Expected outages and unknown or in-progress checks are skipped, so only real online or
        // offline results change uptime.
        if (expected || r == Reach.UNKNOWN || r == Reach.CHECKING) return
        tally[id] = Weekly.add(days(id), today(), r == Reach.ONLINE)
        if (c.p.now() - flushed >= FLUSH_EVERY_MS) flush()
    }

    fun flush() {
        // Stamped on every call, even when nothing is pending.
        flushed = c.p.now()
        if (tally.isEmpty()) return
        // Map plus replaces each server's saved list with its tally entry. The tally is not
        // cleared, so later samples keep building on it.
        c.updateSettings(c.settings.copy(uptime = c.settings.uptime + tally))
    }

    fun forget(id: String) {
        tally.remove(id)
        // Drops both the pending and the saved history, so a removed server keeps no uptime.
        if (id in c.settings.uptime) c.updateSettings(c.settings.copy(uptime = c.settings.uptime - id))
    }

    fun record(kind: String, n: Int = 1) {
        if (n <= 0) return
        val w = c.settings.weekly
        // Adds n to the stored count for kind; e.g. counts {x=2} with record(x, 3) gives {x=5}.
        c.updateSettings(c.settings.copy(weekly = w.copy(counts = w.counts + (kind to (w.counts[kind] ?: 0) + n))))
    }

    fun nextDue(): Long = Weekly.nextDue(c.settings.weekly.lastSent, offset())

    fun tick() {
        if (c.servers.isEmpty()) return
        val now = c.p.now()
        val w = c.settings.weekly
        // The first run only starts the clock, so the first report waits until the next due time
        // after now.
        if (w.lastSent == 0L) {
            c.updateSettings(c.settings.copy(weekly = w.copy(lastSent = now)))
            return
        }
        if (now < Weekly.nextDue(w.lastSent, offset())) return

        flush()
        // Servers that are paired members are left out of the report.
        val rows = c.liveServers().filter { it.paired?.isMember != true }.map { s ->
            val doc = c.health.doc(s)
            WeekRow(
                s.name,
                uptime(s.id, 7),
                doc?.updatesWaiting ?: 0,
                doc?.let { HealthView.backup(it, now)?.light == Light.WARN } ?: false,
                doc?.down()?.size ?: 0,
            )
        }
        val (title, body) = Weekly.compose(rows, w.counts)
        // A fresh WeeklyState clears the counts for the next period, and it is saved whether or
        // not the notification is shown.
        c.updateSettings(c.settings.copy(weekly = WeeklyState(lastSent = now)))

        if (rows.isNotEmpty() && c.settings.notifications &&
            AlertKind.WEEKLY.key !in c.settings.notifyOff && !c.notices.hold("weekly")
        ) {
            c.p.notifier.notify(title, body, "Open") {
                // Open leads to the health section of the first server, if any server is left by
                // then.
                c.servers.firstOrNull()?.let {
                    c.openSection(it, ServerSection.HEALTH)
                    c.bringToFront?.invoke()
                }
            }
        }
    }

    companion object {
        const val FLUSH_EVERY_MS = 10 * 60 * 1000L
    }
}
