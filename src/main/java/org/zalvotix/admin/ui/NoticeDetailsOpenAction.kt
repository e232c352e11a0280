/*
 * Shows one notice found by key in NoticesHub: a title bar with an overflow menu, then the
 * headline, an expandable log, diagnostics loaded on request, an open row and a clear row. Actions
 * go through the hub or through callbacks carried on the notice itself, retry and open, and
 * clearing also calls onBack to leave the page. The menu's remembered state is keyed to the
 * server's version from the hub, while the log and diagnostics flags are keyed to the notice key.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.NoticesHub

@Composable
fun NoticeDetails(
    noticeKey: String,
    hub: NoticesHub,
    onBack: () -> Unit,
) {
    // A null result still draws the title with the key and a back button, but no menu; the body
    // then shows "Nothing here".
    val entry = hub.find(noticeKey)

    PageTitle(
        title = noticeKey,
        backIcon = LpIcons.bell,
        onBack = onBack,
        action = {
            if (entry != null) {
                // Only a backup notice whose server the hub reports as backing up gets the Cancel
                // backup item.
                val running = entry.kind == NoticeKind.BACKUP
                        && hub.backupRunning(entry.serverId)
                // When the hub reports a new version for the server, everything remembered inside
                // this block, including the action state, is dropped and built afresh.
                key(hub.versionOf(entry.serverId)) {
                    // Only the busy flag is used here; it drives the retry pill's busy look.
                    val (busy, _) = rememberServerAction(
                        "Couldn't open it"
                    )
                    // Returns null and draws nothing when the notice has no retry callback; the
                    // busy text follows the kind, "Backing up…" for backups and "Updating…"
                    // otherwise.
                    val retry: @Composable (Modifier) -> Unit? = { m ->
                        entry.retry?.let { onRetry ->
                            PillButton(
                                "Try again",
                                LpIcons.refresh,
                                onRetry,
                                m,
                                PillStyle.POSITIVE,
                                compact = true,
                                busy = busy,
                                busyText = if (
                                    entry.kind == NoticeKind.BACKUP
                                ) "Backing up…" else "Updating…",
                            )
                        }
                    }
                    // Draws nothing when the notice has no open callback; the label uses appLabel
                    // when present, e.g. "Open Mail", else plain "Open".
                    val open: @Composable (Modifier) -> Unit? = { m ->
                        entry.open?.let { onOpen ->
                            PillButton(
                                entry.appLabel
                                    ?.let { "Open $it" }
                                    ?: "Open",
                                LpIcons.external,
                                onOpen,
                                m,
                                PillStyle.PRIMARY,
                                compact = true,
                            )
                        }
                    }
                    // Each item that acts calls close first, so the menu is gone before the hub
                    // call runs.
                    MoreMenu { close ->
                        retry(Modifier.pageDialogItem())
                        open(Modifier.pageDialogItem())
                        PageDialogItem(
                            label = "Mark all as read",
                            icon = LpIcons.check,
                            onClick = {
                                close()
                                hub.markAllRead(keys = null)
                            },
                        )
                        // running was computed outside the menu, so it reflects the hub at
                        // composition time.
                        if (running) {
                            PageDialogItem(
                                label = "Cancel backup",
                                icon = LpIcons.close,
                                role = DangerRole.Caution,
                                onClick = {
                                    close()
                                    hub.cancelBackupFor(entry.serverId)
                                },
                            )
                        }
                        // In the menu, clearing is offered only when the notice can be cleared and
                        // has stacked notices; the row at the bottom shows whenever it can be
                        // cleared.
                        if (
                            entry.canClear
                            && hub.stacked(entry).isNotEmpty()
                        ) {
                            // Clearing with everyone = false, then leaving through onBack, since
                            // this notice may no longer be found.
                            PageDialogItem(
                                label = "Clear this",
                                icon = LpIcons.trash,
                                role = DangerRole.Immediate,
                                onClick = {
                                    close()
                                    hub.clear(entry, everyone = false)
                                    onBack()
                                },
                            )
                        }
                    }
                }
            }
        },
    )

    if (entry == null) {
        PageNote(text = "Nothing here")
        return
    }

    // The tone follows the notice kind: green for updates, blue for backups and teal for installs.
    PageRow(
        icon = entry.icon,
        title = entry.headline,
        end = {
            PageNote(text = relativeTime(entry.timeMs))
        },
        tone = when (entry.kind) {
            NoticeKind.UPDATE -> TileTone.GREEN
            NoticeKind.BACKUP -> TileTone.BLUE
            NoticeKind.INSTALLED -> TileTone.TEAL
        },
    )

    if (entry.detail.isNotEmpty()) {
        val lines = entry.detail
        // Saved across recreation and reset for a different notice key, so each notice starts
        // collapsed.
        var expanded by rememberSaveable(entry.key) { mutableStateOf(false) }
        // More than four lines gets a toggle below the log.
        val short = lines.size > 4
        PageCard(title = "Details") {
            Box(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(Palette.bgCheck)
                    .border(
                        1.dp, Palette.input, RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                if (short) {
                    Column {
                        // E.g. seven lines collapsed: the first three go in the plain text and the
                        // fourth is the tappable last line, with "See all 7 lines" below.
                        val shown = if (expanded) lines else lines.take(4)
                        Text(
                            text = shown
                                .dropLast(1)
                                .joinToString("\n"),
                            style = aMonoStyle,
                            color = Palette.foreground,
                        )
                        // The last shown line toggles the log too, so tapping the end of the cut
                        // text expands it.
                        Text(
                            text = shown.last(),
                            style = aMonoStyle,
                            color = Palette.foreground,
                            modifier = Modifier.clickable {
                                expanded = !expanded
                            },
                        )
                    }
                } else {
                    Text(
                        text = lines.joinToString("\n"),
                        style = aMonoStyle,
                        color = Palette.foreground,
                    )
                }
            }
            // The toggle row below the box reads "Less" when expanded and the line count when
            // collapsed.
            if (short) {
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clickable { expanded = !expanded }
                        .padding(vertical = 8.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        text = if (expanded) "Less"
                        else "See all ${lines.size} lines",
                        style = aSmall,
                        fontWeight = FontWeight(600),
                        color = Palette.orange,
                    )
                }
            }
        }
    }

    if (entry.diag != null) {
        // Diagnostics are only read once asked for.
        var read by remember(entry.key) { mutableStateOf(false) }
        if (read) {
            // Keying by the notice keeps DiagnosticsCard's own state from carrying over to another
            // notice; live is true only when the notice has no versionAfter.
            key(entry.key) {
                DiagnosticsCard(
                    hub = hub,
                    diag = entry.diag,
                    live = entry.versionAfter == null,
                    retry = entry.retry,
                )
            }
        } else {
            PageRow(
                icon = LpIcons.search,
                title = "Show what's going on",
                subtitle = "Live, from this server",
                tone = TileTone.ORANGE,
                onClick = { read = true },
            )
        }
    }

    // The same open callback as the menu pill, offered as a row in the body.
    if (entry.open != null) {
        PageRow(
            icon = LpIcons.external,
            title = entry.appLabel
                ?.let { "See $it on this server" }
                ?: "See it on this server",
            onClick = entry.open,
        )
    }

    // E.g. with three stacked notices and groupWord "app", the row reads "Clear these app updates"
    // with subtitle plural(3, "notice"); with none it reads "Clear this notice" and has no
    // subtitle.
    if (entry.canClear) {
        val stack = hub.stacked(entry)
        PageRow(
            icon = LpIcons.trash,
            tone = TileTone.RED,
            title = if (stack.isEmpty()) "Clear this notice"
            else {
                val group = entry.groupWord ?: "same"
                "Clear these $group updates"
            },
            subtitle = if (stack.isEmpty()) null
            else "Clears ${plural(stack.size, "notice")}",
            destructive = true,
            onClick = {
                hub.clear(entry, everyone = false)
                onBack()
            },
        )
    }
}
