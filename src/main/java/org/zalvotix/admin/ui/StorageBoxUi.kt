/*
 * Compose screens for storage boxes: a card for one server, a one-line status for the server
 * listing, an icon-and-text row, and a sheet for setting up many servers at once. All of them read
 * their state from the controller's storage box hub: its links, busy texts, boxes and bulk rows.
 * Buttons start suspend calls on the hub in a coroutine scope tied to the composable. Destructive
 * calls first pass through a confirm dialog. The pending action is held in a string in the card
 * and in a nullable row in the sheet, and it is cleared before the call starts.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server

/** The storage box card for one server. It renders nothing until
 * Hetzner is linked.
 *
 * `flush` leaves the content flat in a plain column instead of a card,
 * for places that are inside a card already. */
@Composable
fun StorageBoxCard(
    c: Controller,
    s: Server,
    flush: Boolean = false,
) {
    val hub = c.storageBoxes
    if (!hub.connected) return

    // Read the secrets revision so the card follows it.
    c.secretsRev
    val scope = rememberCoroutineScope()
    val id = s.id
    // Both states are keyed on the server id, so switching the card to another server starts with
    // no error line and no open dialog.
    val error = remember(id) { mutableStateOf("") }
    // The destructive action being confirmed, "remove" or "delete", or blank for none.
    val confirm = remember(id) { mutableStateOf("") }

    // Refresh when the server or the secrets revision changes.
    LaunchedEffect(id, c.secretsRev) {
        // When secrets are unavailable the effect does nothing; a later change of secretsRev
        // relaunches it and tries again.
        if (c.secretsAvailable) hub.refresh(s)
    }

    // Runs a box job; what it reports becomes the error line, and a null report clears it.
    fun run(job: suspend () -> String?) = storageBoxCardRun(scope, error, job)

    // A server without an entry in links gets a null link, which makes sub and remote null as
    // well.
    val link = hub.links[id]
    val sub = link?.sub
    // Where the server's backups moved to, if they moved.
    val movedTo = c.serverMove.movedTo(s)
    val bs = hub.isBs(s)
    // The server's own id is excluded, so a lone backup server whose list holds only itself gives
    // false; a server the hub counts as a box server is never root.
    val root = !bs && c.backupServers.backupServers().any { it.id != s.id }

    // The server is set up once it has an outside copy on the box.
    val body: @Composable ColumnScope.() -> Unit = {
        with(StorageBoxCardBody(movedTo, flush, sub, hub.busy[id], confirm, hub, id, c, s, link, link?.remote,
            hub.outsideCopy(s) != null, scope, error, bs, root)) { Body() }
    }

    // The same body lambda fills both containers, so the two modes differ only in their outer
    // frame.
    if (flush) {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            body()
        }
    } else {
        LpCard(content = body)
    }

    // A blank confirm value matches neither branch, so no dialog is drawn; each onConfirm blanks
    // it first, so the dialog closes before the job runs.
    when (confirm.value) {
        "remove" -> ConfirmDialog(
            title = "Remove the storage box from ${s.name}?",
            body = "${s.name} stops backing up to the box. The sub-account and the backups already in it " +
                "stay on the box. Without the repository password kept in ${s.name}'s settings backup, " +
                "those backups can't be read again.",
            confirmLabel = "Remove",
            onConfirm = { confirm.value = ""; run { hub.removeFromServer(s) } },
            onDismiss = { confirm.value = "" },
        )
        "delete" -> ConfirmDialog(
            title = "Delete ${s.name}'s sub-account?",
            body = "This deletes the sub-account ${sub?.username ?: ""} and every backup of " +
                "${s.name} in its folder at the storage company. It cannot be undone." +
                if (movedTo == null) " ${s.name} also stops backing up to it." else "",
            confirmLabel = "Delete for good",
            onConfirm = { confirm.value = ""; run { hub.deleteSubaccount(s) } },
            onDismiss = { confirm.value = "" },
        )
    }
}

/** One line of what a box has, for the server listing. */
fun storageBoxLine(c: Controller, s: Server): String {
    // A server whose backups moved shows that instead.
    c.serverMove.movedTag(s)?.let { return it }
    // The order of the when branches sets priority: a busy text beats everything, then loading,
    // then an outside copy, then a bare sub-account.
    val hub = c.storageBoxes
    val link = hub.links[s.id]
    val busy = hub.busy[s.id]
    val state = when {
        busy != null -> busy
        // The boxes are not loaded yet: say so rather than guess.
        link == null && !hub.boxesLoaded -> "Checking…"
        link?.remote != null -> {
            // With no outside copy the prefix is empty, so the line starts with the comma.
            val copia = hub.outsideCopy(s) ?: ""
            if (hub.isBs(s)) "${copia}, copying to its own folder"
            else "${copia}, backing up to its own folder"
        }
        link?.sub != null -> "Sub-account ready, not set up on ${s.name}"
        else -> "Not set up"
    }
    return state
}

/** Plain rows, not disabled-looking fields: the rows are the words. */
@Composable
internal fun BoxFact(icon: ImageVector, text: String) {
    Row(
        modifier = Modifier.padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The icon has no content description; the 2dp top padding lowers the 15dp icon so it sits
        // beside the first line of top-aligned text.
        Icon(icon, null, modifier = Modifier.padding(top = 2.dp).size(15.dp), tint = Lp.muted)
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** One sheet, every server, one button: each ticked server gets its
 * own sub-account and folder. */
@Composable
fun StorageBoxBulkSheet(c: Controller) {
    val hub = c.storageBoxes
    val scope = rememberCoroutineScope()
    // Holds the row whose sub-account deletion awaits confirmation; null means no dialog is shown.
    var removing by remember { mutableStateOf<StorageBoxHub.BulkRow?>(null) }

    removing?.let { row ->
        val sub = hub.links[row.server.id]?.sub
        // On confirm the dialog closes first, then the delete runs; only a non-null report
        // replaces row.note, so a null result keeps the earlier note.
        ConfirmDialog(
            title = "Delete ${row.server.name}'s sub-account?",
            body = "This deletes the sub-account ${sub?.username ?: ""} and every backup of " +
                "${row.server.name} in its folder at the storage company. It cannot be undone.",
            confirmLabel = "Delete for good",
            onConfirm = { removing = null; scope.launch { hub.deleteSubaccount(row.server)?.let { row.note = it } } },
            onDismiss = { removing = null },
        )
    }

    LpSheet(
        title = "Hetzner Storage Box",
        subtitle = "Choose the servers. Each gets its own sub-account and folder",
        onClose = { hub.closeBulk() },
        icon = LpIcons.server,
    ) {
        // When the hub is not linked, the sheet shows only this note and the link button; the
        // return skips the server list and the main button.
        if (!hub.connected) {
            NoteLine(
                "Hetzner is not linked yet. It is linked once, with one token, and then every server can use it.",
                Lp.muted, LpIcons.infoCircle,
            )
            VSpace(8)
            // The sheet is closed before the providers screen opens with the "hetzner-cloud" key,
            // so the two are not shown together.
            PillButton(
                "Link Hetzner",
                LpIcons.link,
                onClick = { hub.closeBulk(); c.providers.open("hetzner-cloud") },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.FILLED,
            )
            return@LpSheet
        }

        // The note appears only with two or more boxes; with one box or none it is skipped.
        if (hub.boxes.size > 1) {
            // Only the first box is used.
            NoteLine(
                "You have ${hub.boxes.size} storage boxes. The first one is used.",
                Lp.muted, LpIcons.infoCircle,
            )
        }

        // With no rows, the loop below draws nothing and ticked is 0, so Set up stays disabled.
        if (hub.bulk.isEmpty()) Fact("No servers yet.", LpIcons.server)

        hub.bulk.forEachIndexed { n, row ->
            val blocker = hub.bulkBlocker(row)
            val bs = hub.isBs(row.server)
            // Where the server's backups moved to, if they moved.
            val movedTo = c.serverMove.movedTo(row.server)
            // True only for a moved server that still has a sub-account; in that case movedTo is
            // non-null for the message below.
            val serviceRule = movedTo != null && hub.links[row.server.id]?.sub != null
            // Only the first row is drawn with the accent.
            EntryBox(accent = n == 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The handler ignores the value it is passed and flips row.ticked; blocked
                    // rows and rows during a bulk run cannot be toggled.
                    Checkbox(
                        checked = row.ticked,
                        onCheckedChange = { row.ticked = !row.ticked },
                        enabled = blocker == null && !hub.bulkRunning,
                    )
                    Column(Modifier.weight(1f)) {
                        Text(
                            row.server.name,
                            color = if (blocker == null) Lp.ink else Lp.muted,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(
                            if (bs) "copies its own backups" else "backs up to its own folder",
                            color = Lp.muted,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                when {
                    // A blocker message takes precedence, so a blocked server never shows the
                    // moved-sub-account line.
                    blocker != null -> Text(
                        blocker, color = Lp.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Moved, with a sub-account: the sub-account follows the backups.
                    serviceRule -> Text(
                        "The sub-account goes with the backups, to ${movedTo!!.name}.",
                        color = Lp.muted,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The delete button is hidden while a bulk run is going and appears only for
                // servers that already have a sub-account.
                if (hub.links[row.server.id]?.sub != null && !hub.bulkRunning) {
                    VSpace(6)
                    PillButton(
                        "Delete the sub-account", LpIcons.server,
                        onClick = { removing = row },
                        modifier = Modifier.fillMaxWidth(),
                        style = PillStyle.FILLED,
                    )
                }
            }
        }

        VSpace(8)

        // Counts only rows that are ticked and unblocked: three ticked rows with one blocked give
        // 2, so a tick left on a row that has since become blocked does not enable the button.
        val ticked = hub.bulk.count { it.ticked && hub.bulkBlocker(it) == null }
        // After a finished run the button becomes Done, which closes the sheet; before that, Set
        // up starts runBulk and is disabled while a run is going or nothing counts as ticked.
        ButtonRow(
            listOf(
                if (hub.bulkDone) Btn("Done", LpIcons.check, PillStyle.POSITIVE, !hub.bulkRunning) {
                    hub.closeBulk()
                } else Btn(
                    if (hub.bulkRunning) "Setting up…" else "Set up",
                    LpIcons.download,
                    style = PillStyle.POSITIVE,
                    enabled = !hub.bulkRunning && ticked > 0,
                ) { scope.launch { hub.runBulk() } },
            ),
        )
    }
}
