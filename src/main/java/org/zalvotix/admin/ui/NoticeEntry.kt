/*
 * Builds and draws the Notices log. noticeEntries turns each server's shown notices from the
 * controller's hub, then the app's locally stored notices, into NoticeEntry values that carry
 * colour flags and open and dismiss actions. NoticesBody filters those entries by server and draws
 * them as single rows or grouped update rows, in the way NoticeWords.lines arranges them.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import java.time.Instant
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/** One entry in the Notices log. */
class NoticeEntry(
    val key: String,
    val day: Long,
    val sort: String,
    val atMs: Long,
    val kind: NoticeKind,
    /** Shown red. */
    val failed: Boolean,
    /** A person is waiting on it; shown amber unless it failed. */
    val needsYou: Boolean,
    val appId: String?,
    val appLabel: String?,
    val server: Server?,
    val serverName: String,
    val title: String,
    val version: String?,
    val checked: Boolean,
    /** The checks made, as plain lines. */
    val checks: List<String>,
    val news: String?,
    val read: Boolean,
    /** Null where there is nothing to open. */
    val open: (() -> Unit)?,
    val retry: (() -> Unit)? = null,
    val retryKey: String? = null,
    val clear: () -> Unit,
) {
    /** Unread and failed or waiting on a person. */
    val pinned get() = (failed || needsYou) && !read
    /** Red when failed, amber when it needs you, else the kind's tint. */
    val tint: Color get() = when {
        // Failed is tested first, so an entry that failed and also needs you is red, not amber.
        failed -> Lp.red
        needsYou -> Lp.amber
        else -> kind.tint
    }
}

/** Every notice the app holds: each server's, then this app's own, as log entries. */
fun noticeEntries(c: Controller): List<NoticeEntry> {
    val hub = c.notices
    // The key joins the server id and the notice id, so the same notice id on two servers still
    // gives two distinct keys.
    val fromServers = hub.servers().flatMap { s ->
        hub.shown(s).map { n ->
            val v = NoticeView.of(n)
            // appOf may return null; appId and appLabel then stay null.
            val app = NoticeWords.appOf(n.appName)
            // needsYou is set only when the kind resolves to NEEDS.
            val kind = NoticeKind.of(n.event, n.title)
            NoticeEntry(
                key = s.id + ":" + n.id, day = NoticeWords.dayOf(n.atIso), sort = n.atIso,
                atMs = NoticeWords.msOf(n.atIso), kind = kind,
                failed = v.failed, needsYou = kind == NoticeKind.NEEDS,
                appId = app?.first, appLabel = app?.second, server = s, serverName = s.name,
                title = v.title, version = v.versionChip, checked = v.checked, checks = v.checks,
                news = v.news, read = n.read, open = { hub.open(s, n) },
                clear = { hub.dismiss(s, listOf(n.id)) },
            )
        }
    }
    // Local notices are never failed or needsYou, so they are never pinned, and with no open
    // action they only offer dismissal. The day is floorDiv of epoch milliseconds by the
    // milliseconds in a day, so a time before 1970 rounds down: -1 ms gives day -1, not 0.
    val local = c.settings.localNotices.map { n ->
        NoticeEntry(
            key = "local:" + n.id, day = Math.floorDiv(n.at, 86_400_000L),
            sort = Instant.ofEpochMilli(n.at).toString(), atMs = n.at,
            kind = NoticeKind.of("", n.title), failed = false, needsYou = false,
            appId = null, appLabel = null, server = null, serverName = "",
            title = n.title, version = null, checked = false, checks = emptyList(),
            news = n.body.ifBlank { null }, read = n.read, open = null,
            clear = { c.notices.dismissLocal(n.id) },
        )
    }
    // Server entries come before local ones here; display order is left to NoticeWords.lines.
    return fromServers + local
}

/** The notices, of every server or of [serverId] alone, newest first; same-server updates grouped. */
@Composable
fun NoticesBody(c: Controller, serverId: String) {
    // LaunchedEffect with a Unit key runs the load once when the body enters composition, not on
    // each recomposition.
    LaunchedEffect(Unit) { c.notices.loadAll() }
    val now = c.p.now()
    // A blank serverId keeps every entry. Local entries have a null server, so they drop out
    // whenever a server is chosen.
    val entries = noticeEntries(c).filter { serverId.isBlank() || it.server?.id == serverId }
    // The undo row is drawn before the empty check, so it still shows when nothing is left.
    c.notices.undo?.let { (_, ids) ->
        PageRow(LpIcons.x, plural(ids.size, "notice") + " dismissed",
            end = { PillButton("Undo", LpIcons.refresh, { c.notices.undoLast() }, style = PillStyle.OUTLINED, compact = true) })
    }
    if (entries.isEmpty()) {
        NoteLine("Nothing to tell yet.", Lp.muted, LpIcons.bell)
        return
    }
    NoticeWords.lines(entries).forEach { line ->
        when (line) {
            is NoticeLine.One -> {
                val e = line.e
                PageRow(
                    icon = e.kind.icon,
                    title = e.title,
                    subtitle = listOfNotNull(e.version, "checked \u2713".takeIf { e.checked },
                        NoticeWords.stamp(e.atMs, now).takeIf { it.isNotBlank() },
                        e.serverName.ifBlank { null }).joinToString(" \u00b7 "),
                    tone = when {
                        // Same precedence as NoticeEntry.tint: red wins over amber.
                        e.failed -> TileTone.RED
                        e.needsYou -> TileTone.AMBER
                        else -> TileTone.BLUE
                    },
                    onClick = e.open,
                    end = { PillButton(LpIcons.x, e.clear, desc = "Dismiss") },
                )
            }
            is NoticeLine.Many -> {
                // A grouped row takes its server name and open action from its first entry and has
                // no dismiss button.
                val first = line.list.first()
                PageRow(
                    icon = NoticeKind.UPDATE.icon,
                    title = plural(line.list.size, "update") + " on " + first.serverName,
                    subtitle = line.list.joinToString(", ") { it.appLabel ?: it.title },
                    tone = TileTone.BLUE,
                    onClick = first.open,
                )
            }
        }
    }
}
