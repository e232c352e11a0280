/*
 * Compose UI for updating servers, driven entirely by the shared `c.updateAll` hub. The hub's
 * `count()` and `running` decide whether the entry card shows, its `open` flag decides whether the
 * checklist sheet is composed, and its `one` field selects the server for the single-server
 * confirm sheet. The sheets only read hub state (`rows`, `running`, `pendingOf`) and send user
 * actions back through hub methods such as `show`, `start`, `close`, `confirmOne` and `closeOne`.
 * Row state tags and button choices are recomputed on every recomposition from that state.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.UpdateRow
import org.zalvotix.admin.model.plural

/* The composables behind "Update all servers": the row that
   opens it, the checklist sheet, and the confirm sheet for a
   single server. */

@Composable
fun UpdateAllRow(c: Controller) {
    // The card also stays visible while `running` is true, so a run whose `count` has dropped to
    // zero keeps its "Updating…" entry.
    val count = c.updateAll.count()
    if (count > 0 || c.updateAll.running) {
        // `running` wins over the count. When not running, a count of 1 gives the singular text
        // and a count of 3 gives "3 servers have updates waiting".
        val subtitle = when {
            c.updateAll.running -> "Updating…"
            count == 1 -> "1 server has updates waiting"
            else -> "$count servers have updates waiting"
        }
        NavCard(
            icon = LpIcons.update,
            title = "Update all servers",
            subtitle = subtitle,
            onClick = remember(c) { { c.updateAll.show() } }
        )
    }
    // This sits outside the `if` above, so an open sheet stays on screen even when the card itself
    // is hidden.
    if (c.updateAll.open) UpdateAllSheet(c)
}

@Composable
fun UpdateAllSheet(c: Controller) {
    val hub = c.updateAll
    val rows = hub.rows
    // Finished once there are rows and none is still waiting or working.
    val running = rows.any { it.state == UpdateRow.State.WAITING ||
        it.state == UpdateRow.State.WORKING }
    val panelFinished = rows.isNotEmpty() && !running
    LpSheet(
        title = "Update all servers",
        subtitle = "ZalvoTix and its apps, one server at a time",
        icon = LpIcons.update,
        onClose = remember(hub) { { hub.close() } }
    ) {
        // With no rows only this fact shows, and neither button below appears, because both
        // require a non-empty list.
        if (rows.isEmpty()) {
            Fact("Nothing is waiting.", LpIcons.check)
        } else {
            LpCard {
                rows.forEachIndexed { i, row ->
                    val tone = when (row.state) {
                        UpdateRow.State.WORKING -> Lp.cyan
                        UpdateRow.State.WAITING -> Lp.amber
                        UpdateRow.State.DONE -> Lp.green
                        UpdateRow.State.FAILED -> Lp.red
                    }
                    // Only the row at index 0 is flagged as `first`.
                    ListRowItem(
                        icon = LpIcons.server,
                        iconColor = tone,
                        first = i == 0,
                        trailing = {
                            val text = when (row.state) {
                                UpdateRow.State.WORKING -> "Updating…"
                                UpdateRow.State.WAITING -> "Waiting"
                                UpdateRow.State.DONE -> "Done"
                                UpdateRow.State.FAILED -> "Not done"
                            }
                            Tag(text, tone)
                        },
                    ) {
                        OneLine(row.server.name, MaterialTheme.typography.bodyLarge)
                        // The row's items are joined with commas, so ["app", "db"] shows as "app,
                        // db".
                        Text(
                            row.items.joinToString(", "),
                            style = MaterialTheme.typography.bodySmall,
                            color = Lp.faint
                        )
                        // A blank note is skipped. The note is shown in red only when the row
                        // failed, and in the faint colour otherwise.
                        if (row.note.isNotBlank()) {
                            Text(
                                row.note,
                                style = MaterialTheme.typography.bodySmall,
                                color = if (row.state == UpdateRow.State.FAILED) Lp.red
                                else Lp.faint
                            )
                        }
                    }
                }
            }
        }
        // The start button shows while any row is waiting or working. Its label counts all rows,
        // not just the waiting ones, and `hub.running` switches it to the busy label.
        if (!panelFinished && rows.isNotEmpty()) PillButton(
            label = "Update ${plural(rows.size, "server")}",
            icon = LpIcons.update,
            onClick = remember(hub) { { hub.start() } },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.FILLED,
            busy = hub.running,
            busyLabel = "Updating…"
        )
        // This appears only after every row is DONE or FAILED, replacing the start button with one
        // that closes the sheet.
        if (panelFinished) PillButton(
            label = "Done",
            icon = LpIcons.check,
            onClick = remember(hub) { { hub.close() } },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.OUTLINED
        )
    }
}

/* Confirm sheet for what is waiting on one server. */
@Composable
fun ServerUpdateSheet(c: Controller) {
    // With no server selected in the hub, nothing is composed.
    val server = c.updateAll.one ?: return
    // Servers on automatic updates install these by themselves.
    val automatic = NeedsCount.automaticUpdates(c, server)
    val items = c.updateAll.pendingOf(server)
    // The same close lambda serves the sheet's dismiss and every Close, Done or Cancel button, so
    // all of them call `closeOne()`.
    val close = remember(c) { { c.updateAll.closeOne() } }
    LpSheet(
        title = "Update ${server.name}",
        subtitle = if (automatic) "Updates install by themselves"
            else "Nothing runs until you confirm",
        icon = LpIcons.update,
        onClose = close
    ) {
        // When nothing is pending, the sheet offers a refresh of this server's health data and a
        // Close button instead of any update action.
        if (items.isEmpty()) {
            PageState(
                icon = LpIcons.checkCircle,
                title = "Everything is up to date",
                message = "${server.name} has nothing waiting.",
                tone = Lp.green
            )
            PillButton(
                label = "Check again",
                icon = LpIcons.refresh,
                onClick = remember(c, server) { { c.health.refresh(server) } },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.FILLED
            )
            PillButton(
                label = "Close",
                icon = LpIcons.x,
                onClick = close,
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.OUTLINED
            )
        } else {
            // On automatic servers this notice appears above the list, and the card and row tones
            // switch from amber to green.
            if (automatic) PageState(
                icon = LpIcons.checkCircle,
                title = "Handled automatically",
                message = "These install by themselves tonight, " +
                    "nothing for you to do.",
                tone = Lp.green
            )
            PageCard(
                icon = LpIcons.update,
                title = "Waiting",
                subtitle = plural(items.size, "thing", "things"),
                iconTone = if (automatic) Lp.green else Lp.amber
            ) {
                // Each row's note is the pending line with the name stripped from its start and
                // then trimmed. Name "web" with line "web 1.2 -> 1.3" gives "1.2 -> 1.3". A line
                // equal to the name becomes blank, which turns into null so no note is shown. A
                // line that doesn't start with the name is kept whole.
                items.forEach { p ->
                    PageRow(
                        icon = LpIcons.update,
                        title = p.name,
                        note = p.line.removePrefix(p.name).trim()
                            .takeIf { it.isNotBlank() },
                        tone = if (automatic) TileTone.GREEN else TileTone.AMBER
                    )
                }
            }
            // An automated server leads with closing the sheet;
            // applying now stays offered as the secondary button.
            if (automatic) {
                PillButton(
                    label = "Done",
                    icon = LpIcons.check,
                    onClick = close,
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED
                )
                PillButton(
                    label = "Update now anyway",
                    icon = LpIcons.update,
                    onClick = remember(c, server) {
                        { c.updateAll.confirmOne(server) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.OUTLINED
                )
            } else {
                // On manual servers confirming is the primary action. The lambda captures this
                // `server`, so `confirmOne` acts on the server the sheet was opened for.
                PillButton(
                    label = "Update ${plural(items.size, "thing", "things")}",
                    icon = LpIcons.update,
                    onClick = remember(c, server) {
                        { c.updateAll.confirmOne(server) }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.FILLED
                )
                PillButton(
                    label = "Cancel",
                    icon = LpIcons.x,
                    onClick = close,
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.OUTLINED
                )
            }
        }
    }
}
