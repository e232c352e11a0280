package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.HealthView
import org.zalvotix.admin.health.Iso
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

/**
 * What the Board has got to show, every entry derived from what the device
 * already holds. Nothing here asks a server anything.
 */
object Board {

    /** Backups coming and running, nearest first: capped at 5. */
    fun upcoming(c: Controller): List<Upcoming> {
        val now = c.p.now()
        val out = ArrayList<Upcoming>()
        for (s in c.backupServers.backupServers()) {
            val open = { c.openSection(s, ServerSection.BACKUPS) }
            // Servers with no stored document contribute nothing.
            val doc = c.backupServers.doc(s) ?: continue
            for (src in doc.sources.orEmpty()) {
                val next = src.nextMs
                if (src.running) {
                    out += Upcoming(now, s, LpIcons.drive, Lp.cyan,
                        "Backup running", "${src.name} is backing up to ${s.name}", "Backup running", open)
                } else if (src.scheduleEnabled && !src.paused && next != null && next > now) {
                    val time = src.scheduleTime?.takeIf { it.isNotBlank() }
                    out += Upcoming(next, s, LpIcons.drive, Lp.cyan,
                        "Backup of ${src.name}",
                        listOfNotNull(time, "in ${inWords(next - now)}", "to ${s.name}").joinToString(" · "),
                        if (time != null) "Backup at $time" else "Backup in ${inWords(next - now)}",
                        open)
                }
            }
        }
        // Running entries carry `now` and scheduled ones a later time, so running backups sort
        // ahead of every scheduled one.
        return out.sortedBy { it.at }.take(5)
    }

    /** What already happened, newest first: capped at 6. */
    fun activity(c: Controller): List<Happened> {
        val out = ArrayList<Happened>()
        // Alerts a server has pushed and that are still shown.
        for (s in c.notices.servers()) {
            for (n in c.notices.shown(s))
                // A notice whose time does not parse is dropped; `continue` skips to the next
                // notice.
                out += Happened(Iso.parse(n.atIso) ?: continue, LpIcons.bell,
                    Lp.cyan, s.name, n.title.ifBlank { n.event })
        }
        // Toasts raised on this device.
        for (n in c.settings.localNotices)
            out += Happened(n.at, LpIcons.bell, Lp.cyan, "This device", n.title)

        // The newest finished backup on each server.
        for (s in c.servers) {
            val doc = c.health.doc(s) ?: continue
            doc.backups.orEmpty().mapNotNull { b -> b.newestMs?.let { b to it } }.maxByOrNull { it.second }
                ?.let { (b, at) ->
                    out += Happened(at, LpIcons.drive, Lp.green, s.name,
                        "Backup of ${HealthView.pretty(b.app)} finished")
                }
        }
        // Each backup-server source: its last backup and the restore test that ran, if any.
        for (s in c.backupServers.backupServers()) {
            val doc = c.backupServers.doc(s) ?: continue
            for (src in doc.sources.orEmpty()) {
                src.lastBackupMs?.let {
                    out += Happened(it, LpIcons.drive, Lp.green, s.name, "${src.name} backed up")
                }
                // Any result other than "ok", null included, shows amber.
                src.drill?.atMs?.let { at ->
                    out += Happened(at, LpIcons.shield, if (src.drill?.result == "ok") Lp.green else Lp.amber,
                        s.name, "Restore test of ${src.name}: ${src.drill?.result}")
                }
            }
        }
        // The sort is stable, so entries with equal times keep the order they were added in.
        return out.sortedByDescending { it.at }.take(6)
    }

    /**
     * The fullest disk of each online server that is not a paired member, taken
     * from its health records when they name one, else from its last status.
     */
    fun space(c: Controller): List<SpaceUse> =
        c.servers
            .filter { !(it.paired?.isMember == true || c.reach[it.id] != Reach.ONLINE) }
            .mapNotNull { s ->
                c.health.doc(s)?.worstDisk?.let { SpaceUse(s, it.usedPct.toInt(), it.mount) }
                    ?: c.status[s.id]?.worstDisk?.let { SpaceUse(s, it.pct, it.mount) }
            }

    /** The handful most recently opened, offered as jump-back chips. */
    fun recent(c: Controller): List<Pair<Server, Long>> =
        c.settings.recent.mapNotNull { r -> c.servers.find { it.id == r.id }?.let { it to r.at } }.take(4)

    /** "3 hours ago", "yesterday": the relative form a card line wants. */
    fun ago(then: Long, now: Long): String {
        // A `then` in the future is clamped to zero and reads "just now" rather than a negative
        // span.
        val s = ((now - then) / 1000).coerceAtLeast(0)
        return when {
            s < 60 -> "just now"
            s < 3_600 -> "${plural((s / 60).toInt(), "minute")} ago"
            s < 86_400 -> "${plural((s / 3_600).toInt(), "hour")} ago"
            // Anything from 24 up to 48 hours back reads "yesterday", e.g. 30 hours ago.
            s < 2 * 86_400 -> "yesterday"
            else -> "${plural((s / 86_400).toInt(), "day")} ago"
        }
    }

    /** "2 hours", "1 minute": a span until a future time, rounded to the
     *  nearest unit. [ago] measures the past; this measures the coming. */
    fun inWords(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0)
        return when {
            // Every span under 90 s, zero included, reads "1 minute", never "0 minutes".
            s < 90 -> "1 minute"
            // Adding half a unit before dividing rounds to the nearest one: 150 s gives
            // (150+30)/60 = 3 minutes.
            s < 3_600 -> "${plural(((s + 30) / 60).toInt(), "minute")}"
            // 5,400 s (1.5 h) gives (5400+1800)/3600 = 2 hours.
            s < 86_400 -> "${plural(((s + 1_800) / 3_600).toInt(), "hour")}"
            else -> "${plural(((s + 43_200) / 86_400).toInt(), "day")}"
        }
    }
}
