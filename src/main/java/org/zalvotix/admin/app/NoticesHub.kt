package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.TimeZone
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.LocalNotice
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.newId
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.NoticeItem

/** Notices from the apps and from the phone itself: the bell's lists, dismissals and their undo,
 *  per-server alert mutes, and the rest period that pauses alerts. */
class NoticesHub(private val c: Controller) {

    companion object {
        /** One day in milliseconds. */
        const val DAY = 86_400_000L
    }

    /** Each app's recent notices, loaded for the bell's lists. */
    val lists = mutableStateMapOf<String, NoticeState>()

    /** Last dismissal you can still undo: which server, which notices. */
    var undo: Pair<String, List<String>>? by mutableStateOf(null)

    /** The last "clear everything" you can still undo: the dismissals, the local notices, and
     *  how many fell. */
    var undoAll: Triple<Map<String, List<String>>, List<LocalNotice>, Int>? by mutableStateOf(null)

    /** Offset of the phone's time zone from UTC at the current time. Replaceable, e.g. so a test
     *  can pin it. */
    var offsetMs: () -> Long = { TimeZone.getDefault().getOffset(c.p.now()).toLong() }

    /** The apps worth putting in the bell: backup servers and password-paired ones, in the order
     *  the live servers come. */
    fun servers(): List<Server> = c.liveServers()
        .filter { isBackup(it) || (it.paired != null && c.pair.keyOf(it) != null) }

    /** A backup server: unpaired, known to the backup-server hub, and reachable over SSH. */
    fun isBackup(s: Server) = s.paired == null
        && c.backupServers.isBackupServer(s) && c.hasSsh(s)

    private fun cleared(id: String): List<String> = c.settings.noticeClears[id].orEmpty()

    /** A server's notices the bell actually shows: everything it sent, minus what you dismissed. */
    fun shown(s: Server): List<NoticeItem> =
        ((lists[s.id] as? NoticeState.Ready)?.items ?: emptyList()).filter { it.id !in cleared(s.id) }

    /** How many of the things the apps had to say haven't been read: the apps' own notices plus
     *  the phone's. */
    fun unread(): Int = servers().sumOf { s -> shown(s).count { !it.read } } +
        c.settings.localNotices.count { !it.read }

    /** Fetches one app's notices. A panel too old to have the notices feature just answers "empty";
     *  that is not an error the user should see. */
    fun load(s: Server) {
        // A list that is already loaded stays on screen while it refreshes; only a server with
        // nothing loaded yet, or whose last load failed, shows Loading.
        lists[s.id] = lists[s.id] as? NoticeState.Ready ?: NoticeState.Loading
        if (isBackup(s)) {
            c.scope.launch {
                // A failed poll is swallowed here; the outcome is judged by whether the backup hub
                // has a document for the server afterwards.
                runCatching { withContext(c.p.io) { c.backupServers.poll(s, true) } }
                lists[s.id] = c.backupServers.doc(s)?.let { doc ->
                    trim(s, doc.notices); NoticeState.Ready(doc.notices)
                } ?: NoticeState.Failed(c.backupServers.errors[s.id] ?: "Couldn't read ${s.name}.")
            }
            return
        }
        c.scope.launch {
            lists[s.id] = withContext(c.p.io) {
                c.pair.onServerPublic(s) { u, k, t -> c.pair.api.noticeList(u, k, t) }
            }.let {
                when (it) {
                    is AppResult.Ok -> { trim(s, it.value); NoticeState.Ready(it.value) }
                    is AppResult.Err ->
                        if (it.status == 404 || it.status == 405) NoticeState.Ready(emptyList())
                        else NoticeState.Failed(it.message)
                }
            }
        }
    }

    /** Record something the phone itself wants its user to know, and show it if it should be shown.
     *  These are made here rather than fetched. */
    fun tell(title: String, body: String = "", show: Boolean = true, route: String? = null, notify: Boolean = true) {
        val n = LocalNotice(newId(), c.p.now(), title, body)
        // Only the newest 50 of the phone's own notices are kept; older ones drop off the front.
        c.updateSettings(c.settings.copy(localNotices = (c.settings.localNotices + n).takeLast(50)))
        // A local notice answers to the same mutes and pause as any other, under the id "local".
        if (notify && c.settings.notifications && !hold("local")) {
            // The route goes out with the notification, so tapping it can open the screen it names.
            NotifyRoute.next = route
            // The route is cleared even if notify throws, so a later notification without a route
            // never carries this one's.
            try { c.p.notifier.notify(title, body) } finally { NotifyRoute.next = null }
        }
        if (show) c.say("$title $body".trim())
    }

    /** Acknowledge the phone's own notices. */
    fun markLocalRead() {
        if (c.settings.localNotices.all { it.read }) return
        c.updateSettings(c.settings.copy(localNotices = c.settings.localNotices.map { it.copy(read = true) }))
    }

    /** Empty the phone's own notices. */
    fun clearLocal() { c.updateSettings(c.settings.copy(localNotices = emptyList())) }

    /** Forget one of the phone's own notices. */
    fun dismissLocal(id: String) = c.updateSettings(c.settings.copy(
        localNotices = c.settings.localNotices.filterNot { it.id == id }))

    /** True when there is any app for the bell, or the phone's own list has something. */
    fun hasAny(): Boolean = servers().isNotEmpty() || c.settings.localNotices.isNotEmpty()

    /** Fetches every app's notices, so the bell can count what is unread without opening it. */
    fun loadAll() = servers().forEach(::load)

    /** Drops dismissals of notices the server no longer sends, so the list of dismissed ids does
     *  not grow without limit. */
    private fun trim(s: Server, items: List<NoticeItem>) {
        // Settings are written only when something was actually dropped, so an ordinary reload
        // does not rewrite them.
        val kept = cleared(s.id).filter { id -> items.any { it.id == id } }
        if (kept.size != cleared(s.id).size)
            c.updateSettings(c.settings.copy(noticeClears = c.settings.noticeClears + (s.id to kept)))
    }

    /** Dismisses one or more notices: off the bell's list, and marked read on the server. */
    fun dismiss(s: Server, ids: List<String>) {
        if (ids.isEmpty()) return
        c.updateSettings(c.settings.copy(noticeClears =
            c.settings.noticeClears + (s.id to (cleared(s.id) + ids).distinct())))
        // Only the latest dismissal can be undone; this replaces any earlier one.
        undo = s.id to ids
        markRead(s, ids)
    }

    /** Dismisses everything one app has to say. */
    fun clearAll(s: Server) = dismiss(s, shown(s).map { it.id })

    /** Clears the whole bell: every app's notices and the phone's own. Returns how many fell so
     *  the sheet can say so. */
    fun clearEverything(): Int {
        // One snapshot serves both as the starting point for the new dismissals and as what
        // undoEverything restores.
        val settings = c.settings
        var n = settings.localNotices.size
        var clears = settings.noticeClears
        for (s in servers()) {
            val ids = shown(s).map { it.id }
            if (ids.isEmpty()) continue
            n += ids.size
            clears = clears + (s.id to (clears[s.id].orEmpty() + ids).distinct())
            // The server-side read marks go out before the local write, and no undo reverses them.
            markRead(s, ids)
        }
        // With nothing to clear, both undo slots are left as they were.
        if (n == 0) return 0
        c.updateSettings(settings.copy(noticeClears = clears, localNotices = emptyList()))
        // A single-dismissal undo taken before this would now restore ids into a list that has
        // been replaced, so it is dropped.
        undo = null
        // Keep what was there before, so this too can be taken back.
        undoAll = Triple(settings.noticeClears, settings.localNotices, n)
        return n
    }

    /** Puts back everything "clear everything" took away. */
    fun undoEverything() {
        // The snapshot replaces both lists whole, so a phone notice told after the clear is lost,
        // and dismissals trimmed since come back.
        val (oldClears, oldLocal, _) = undoAll ?: return
        c.updateSettings(c.settings.copy(noticeClears = oldClears, localNotices = oldLocal))
        undoAll = null
    }

    /** Puts back the last dismissal. */
    fun undoLast() {
        val (s, ids) = undo ?: return
        c.updateSettings(c.settings.copy(
            noticeClears = c.settings.noticeClears + (s to cleared(s).filterNot { it in ids })))
        undo = null
    }

    /** Marks notices read on the server itself (all of them when [ids] is null). A failure leaves
     *  them unread server-side; the local dismissal still stands. */
    fun markRead(s: Server, ids: List<String>?) {
        if (isBackup(s)) {
            c.scope.launch {
                // An exception counts the same as the hub answering false.
                val ok = withContext(c.p.io) { runCatching { c.backupServers.readNotices(s, ids) }.getOrDefault(false) }
                if (ok) (lists[s.id] as? NoticeState.Ready)?.let { r ->
                    lists[s.id] = NoticeState.Ready(r.items.map {
                        // The local copy is marked read only after the server confirms it; on
                        // failure the list is left alone.
                        if (ids == null || it.id in ids) NoticeItem(it.id, it.atIso, it.event, it.appName, it.high,
                            it.title, it.body, it.path, true, it.details) else it
                    })
                }
            }
            return
        }
        c.scope.launch {
            val r = withContext(c.p.io) {
                c.pair.onServerPublic(s) { u, k, t -> c.pair.api.noticesRead(u, k, ids, t) }
            }
            if (r is AppResult.Ok)
                (lists[s.id] as? NoticeState.Ready)?.let { rs ->
                    lists[s.id] = NoticeState.Ready(rs.items.map {
                        if (ids == null || it.id in ids) NoticeItem(it.id, it.atIso, it.event, it.appName, it.high,
                            it.title, it.body, it.path, true, it.details) else it
                    })
                }
        }
    }

    /** Taps a notice: read, and out to where it happened. A backup server opens its Backups
     *  section; everything else opens the app's own panel. */
    fun open(s: Server, n: NoticeItem) {
        // Marking read runs in the background and does not hold up opening the screen.
        markRead(s, listOf(n.id))
        if (isBackup(s)) { c.openSection(s, ServerSection.BACKUPS); return }
        c.openPanel(s, n.path ?: "/admin/notifications")
    }

    /** Whether the rest period is running right now. */
    val paused: Boolean get() = c.settings.pauseUntil != 0L

    /** Start the rest period: `hour`, `week`, `morning`, or anything else for until resumed.
     *  Restarting counts from now, and the count of held alerts starts over. */
    fun pauseFor(kind: String) {
        val now = c.p.now()
        val until = when (kind) {
            "hour" -> now + 3_600_000L
            "week" -> now + 7 * DAY
            "morning" -> nextMorning(now)
            else -> Long.MAX_VALUE
        }
        // Restarting resets the held count and the first held server along with the end time.
        c.updateSettings(c.settings.copy(pauseUntil = until, pauseHeld = 0, pauseServer = null))
        // A timed pause wakes the phone when it ends; an open-ended one does not.
        c.p.wakeAt(if (until == Long.MAX_VALUE) 0L else until)
    }

    /** End the rest period now. */
    fun resume() = finish()

    /** An app's own muting switch, as the bell reads it. */
    fun alertsOn(serverId: String): Boolean = serverId !in c.settings.alertsOff

    /** Turn one app's alerts off or on. */
    fun setAlerts(serverId: String, on: Boolean) {
        val off = c.settings.alertsOff
        // distinct keeps a server from being listed twice when it is turned off again.
        c.updateSettings(c.settings.copy(
            alertsOff = if (on) off - serverId else (off + serverId).distinct()))
    }

    /** Marks every notice read, on every app and on the phone. Nothing is dismissed, which is the
     *  difference from "Clear all", and why this one needs no undo. */
    fun markAllRead() {
        markLocalRead()
        // A null id list marks everything on that server read, dismissed notices included, and
        // servers with nothing unread get no call.
        servers().forEach { s -> if (shown(s).any { !it.read }) markRead(s, null) }
    }

    /** Whether an alert from this server is held back: muted, or arriving during a pause. During a
     *  pause the held alert is counted, and the first server held is remembered. */
    fun hold(serverId: String): Boolean {
        // Muting is checked first, so a muted server's alerts are never added to the pause's held
        // count.
        if (serverId in c.settings.alertsOff) return true
        // A pause whose end has passed is finished here first, so its alert is neither held nor
        // counted.
        expireIfDue()
        if (!paused) return false
        c.updateSettings(c.settings.copy(
            pauseHeld = c.settings.pauseHeld + 1,
            pauseServer = c.settings.pauseServer ?: serverId))
        return true
    }

    /** Ends a timed pause whose time has come. */
    fun expireIfDue() {
        val until = c.settings.pauseUntil
        // Zero means no pause, and Long.MAX_VALUE is a pause that only resume ends.
        if (until != 0L && until != Long.MAX_VALUE && c.p.now() >= until) finish()
    }

    /** Ends the pause and, if alerts were held meanwhile, says how many. */
    private fun finish() {
        val held = c.settings.pauseHeld
        c.updateSettings(c.settings.copy(pauseUntil = 0L, pauseHeld = 0, pauseServer = null))
        c.setPushPaused(false)
        // Zero is the same value pauseFor passes for an open-ended pause, when no wake-up is
        // wanted.
        c.p.wakeAt(0L)
        if (held > 0)
            c.p.notifier.notify(
                if (held == 1) "1 alert while paused" else "$held alerts while paused",
                "Open the bell to see them.")
    }

    /** How the bell describes the running pause. */
    fun pauseLabel(): String {
        val until = c.settings.pauseUntil
        if (until == Long.MAX_VALUE) return "Paused until you turn them back on"
        val now = c.p.now()
        val (h, m) = clock(until)
        // Both times are turned into local day numbers; at 22:00 a pause ending 07:00 the next day
        // reads "tomorrow 07:00".
        val days = (until + offsetMs()) / DAY - (now + offsetMs()) / DAY
        val day = when (days) {
            0L -> ""
            1L -> "tomorrow "
            else -> return "Paused for $days more days, until ${"%02d:%02d".format(h, m)}"
        }
        return "Paused until $day${"%02d:%02d".format(h, m)}"
    }

    /** The next 08:00 local time after [now]. */
    fun nextMorning(now: Long): Long {
        val local = now + offsetMs()
        val dayStart = local / DAY * DAY
        val eight = dayStart + 8 * 3_600_000L
        // At exactly 08:00 local the answer is the following day's 08:00. With a +2h offset and
        // now at 05:00 UTC (07:00 local), the result is 06:00 UTC.
        return (if (eight <= local) dayStart + DAY + 8 * 3_600_000L else eight) - offsetMs()
    }

    /** Local hour and minute of [ms]. */
    private fun clock(ms: Long): Pair<Int, Int> {
        // A local remainder of 27_000_000 ms gives hour 7, minute 30.
        val local = (ms + offsetMs()) % DAY
        return (local / 3_600_000L).toInt() to (local / 60_000L % 60).toInt()
    }
}
