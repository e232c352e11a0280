/*
 * Draws the per-server page for renewing a disk password in Compose, reading all of its state from
 * the controller's keyHealth hub. RenewDiskScreen finds the server, starts a check when the hub
 * has neither a view nor a run for it, and hands off to RenewDiskBody, which shows one panel
 * chosen by the run and the view phase. AskBody passes a typed password back into hub.check.
 * ReadyBody shows the inspection and calls hub.renew or hub.removeExtras once a confirm sheet is
 * accepted, and RenewRun follows a run's steps until it finishes. The back button, the Done
 * buttons and disposal each call hub.leave for the server.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DiskKeyView
import org.zalvotix.admin.app.DiskRenewRun
import org.zalvotix.admin.app.DiskState
import org.zalvotix.admin.app.RenewOutcome
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.SlotKind
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.model.Server

/*
 * The per-server page for renewing a server's disk-encryption password:
 * look at the disks, confirm, then follow the run step by step.
 */

/** Lowercases the first letter, for use mid-sentence. */
private fun lower(t: String) = t.replaceFirstChar { it.lowercase() }

/**
 * Looks up the server by id on every composition and frames the body under a header with a back
 * button.
 */
@Composable
fun RenewDiskScreen(c: Controller, serverId: String) {
    val server = c.servers.firstOrNull { it.id == serverId }
    // An id that no longer matches a server switches the app to Home and draws nothing.
    if (server == null) { c.screen = Screen.Home; return }
    val hub = c.keyHealth

    // Keyed on serverId, so this runs once per server shown. It checks only when the hub holds
    // neither a view nor a run, so coming back to the page during a run or after a result does not
    // start a new check.
    LaunchedEffect(serverId) {
        if (hub.view(server) == null && hub.runs[server.id] == null) hub.check(server)
    }
    // onDispose runs when the screen leaves composition or serverId changes. The back button also
    // calls hub.leave directly before goBack.
    DisposableEffect(serverId) { onDispose { hub.leave(server) } }

    Column(Modifier.fillMaxSize(), Arrangement.Top, Alignment.Start) {
        Page {
            Header(
                title = "Renew disk password",
                subtitle = server.name,
                onBack = { hub.leave(server); c.goBack() },
                backIcon = LpIcons.key,
            )
            // weight(1f) gives the scrolling column all the height left under the header, so only
            // the body scrolls.
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                RenewDiskBody(c, server)
            }
        }
    }
}

/**
 * One of these: a run is going, or the run outcome shows; the disks are being
 * checked; the check failed; there is no encrypted disk; the current password
 * is asked for; or the inspection with the fix on offer.
 */
@Composable
fun ColumnScope.RenewDiskBody(c: Controller, s: Server) {
    val hub = c.keyHealth
    val run = hub.runs[s.id]
    val view = hub.view(s)

    // Branch order matters. A run hides the view entirely, and the null view is handled before any
    // phase test, so later branches read view without a null check. The else covers every phase
    // other than CHECKING, UNREACHABLE, NONE and ASK.
    when {
        // A run is going or has finished; the run outcome is all that matters now.
        run != null -> RenewRun(c, s, run)
        // Still looking, or no answer yet.
        view == null || view.phase == DiskKeyView.Phase.CHECKING -> PageState(
            icon = null,
            title = "Checking the disks…",
            body = "Looking at each disk and key slot. Nothing is changed.",
            tint = Lp.cyan,
        )
        // Shows the hub's message, and the retry calls check without a password, the same call the
        // first load makes.
        view.phase == DiskKeyView.Phase.UNREACHABLE -> {
            PageState(
                icon = null,
                title = "Couldn't look at the disks",
                body = view.message,
                tint = Lp.amber,
            )
            PillButton(
                "Try again", LpIcons.refresh,
                onClick = { hub.check(s) },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        }
        view.phase == DiskKeyView.Phase.NONE -> PageState(
            icon = null,
            title = "No encrypted disks",
            body = "${s.name} has no encrypted disk, so there is no disk password to renew.",
            tint = Lp.green,
        )
        view.phase == DiskKeyView.Phase.ASK -> AskBody(c, s, view)
        else -> ReadyBody(c, s, view)
    }
}

/**
 * Asks for the current disk password, optionally kept in LibreVault, and
 * checks the disks with it.
 */
@Composable
private fun ColumnScope.AskBody(controller: Controller, server: Server, view: DiskKeyView) {
    // remember keeps the typed text and the checkbox across recompositions only. Both start empty
    // again when the page is opened anew.
    var password by remember { mutableStateOf("") }
    var keepIt by remember { mutableStateOf(false) }

    PageState(
        icon = null,
        title = "Type the current disk password",
        body = view.message,
        tint = Lp.amber,
    )

    LpCard {
        CardTitle(icon = LpIcons.key, eyebrow = "Current disk password") { }
        Spacer(Modifier.height(Dim.headerGap))
        LpField(
            value = password,
            onValueChange = { password = it },
            label = "Disk password",
            secret = true,
        )
        Row(
            Modifier.fillMaxWidth().padding(top = Spacing.rowGap),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LpCheckbox(checked = keepIt, onCheckedChange = { keepIt = it })
            Text("Keep it in LibreVault", color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
        }
        Spacer(Modifier.height(Spacing.rowGap))
        // The button is disabled while the field is empty. The click copies the text into a local
        // before clearing the state, so check still receives the password, together with keepIt as
        // saveToVault.
        PillButton(
            "Check the disks", LpIcons.search,
            onClick = {
                // Blank the field before the check starts.
                val typed = password
                password = ""
                controller.keyHealth.check(server, pw = typed, saveToVault = keepIt)
            },
            enabled = password.isNotEmpty(),
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.PRIMARY,
        )
    }
}

/** The inspection, the fix on offer, and the confirm dialogs over them. */
@Composable
private fun ColumnScope.ReadyBody(controller: Controller, server: Server, view: DiskKeyView) {
    val hub = controller.keyHealth
    // Without an inspection the body draws nothing and returns early.
    val inspection = view.inspection ?: return
    val renewable = inspection.renewable
    var confirmRenew by remember { mutableStateOf(false) }
    var confirmRemoveDev by remember { mutableStateOf<String?>(null) }

    val extrasDisks = inspection.disks.filter { it.extras.isNotEmpty() }
    // With one renewable disk titled "Root disk" the heading reads "Ready to renew on root disk".
    // With three renewable disks it reads "Ready to renew on 3 disks".
    val heading = if (renewable.isEmpty()) "Nothing to renew"
        else "Ready to renew on ${
            if (renewable.size == 1) lower(renewable[0].disk.title) else "${renewable.size} disks"
        }"

    // Counts the disks not in renewable. With 3 disks and 1 renewable, notReady is 2 and the body
    // uses the plural "are … they are" wording.
    val notReady = inspection.disks.size - renewable.size  // disks that cannot be renewed
    val body = when {
        renewable.isEmpty() -> "None of ${server.name}'s disks opens with a password that can be renewed here."
        notReady > 0 -> "${plural(notReady, "other disk")} ${if (notReady == 1) "is" else "are"} " +
            "left as ${if (notReady == 1) "it is" else "they are"}. If anything fails, everything goes back."
        else -> "If anything fails, everything goes back and nothing is changed."
    }
    // Turns amber whenever any disk has extra passwords, even if nothing is renewable.
    PageState(
        icon = null,
        title = heading,
        body = body,
        tint = if (extrasDisks.isNotEmpty()) Lp.amber else Lp.cyan,
    )

    LpCard {
        CardTitle(icon = LpIcons.key, eyebrow = "Disks")
        Spacer(Modifier.height(Dim.headerGap))
        inspection.disks.forEachIndexed { i, disk ->
            EntryBox(first = i == 0) {
                Fact(disk.disk.title, disk.disk.dev, Lp.cyan)
                Text(diskLine(disk), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // Disks that open with extra passwords; each can be cleared on its own.
    if (extrasDisks.isNotEmpty()) {
        LpCard(highlight = true) {
            CardTitle(icon = LpIcons.warn, eyebrow = "Extra disk passwords found")
            Spacer(Modifier.height(Dim.headerGap))
            extrasDisks.forEach { disk ->
                Fact(disk.disk.title, plural(disk.extras.size, "extra password"), Lp.amber)
                Spacer(Modifier.height(Spacing.rowGap))
                // Stores the disk's device, which opens the removal sheet further down. The button
                // is disabled while the view is busy.
                PillButton(
                    "Remove from ${lower(disk.disk.title)}", LpIcons.trash,
                    onClick = { confirmRemoveDev = disk.disk.dev },
                    enabled = !view.busy,
                    style = PillStyle.PRIMARY,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }

    // Shown only for a non-blank note. noteBad picks a red warning or a green check.
    if (view.note.isNotBlank()) {
        NoteLine(view.note, if (view.noteBad) Lp.red else Lp.green,
            if (view.noteBad) LpIcons.warn else LpIcons.check)
    }

    // Needs at least one renewable disk and a view that is not busy. Otherwise the button stays
    // disabled and its label says there is nothing to renew.
    PillButton(
        if (renewable.isEmpty()) "Nothing to renew" else "Renew the password",
        LpIcons.refresh,
        onClick = { confirmRenew = true },
        enabled = renewable.isNotEmpty() && !view.busy,
        modifier = Modifier.fillMaxWidth(),
        style = PillStyle.FILLED,
    )

    if (confirmRenew) {
        // Titles are joined with " and ", so "Root disk" and "Data disk" give "root disk and data
        // disk".
        val names = renewable.joinToString(" and ") { lower(it.disk.title) }
        ConfirmSheet(
            title = "Renew the disk password?",
            line = "A new random 32-character password is added to $names, proved to open " +
                "${if (renewable.size == 1) "it" else "each"}, handed to LibreVault, and " +
                "only then is the old one removed. If anything fails, the new one is taken off " +
                "again and nothing is changed.",
            yes = "Renew",
            no = "Cancel",
            onYes = { confirmRenew = false; hub.renew(server) },
            onNo = { confirmRenew = false },
            icon = LpIcons.refresh,
        ) {
            // Lists every inspected disk. Membership uses DiskState equality with the renewable
            // list, so renewable disks show in green.
            inspection.disks.forEach { disk ->
                val renews = disk in renewable
                Fact(
                    disk.disk.title,
                    if (renews) "Gets the new password" else "Left as it is",
                    if (renews) Lp.green else Lp.ink,
                )
            }
        }
    }

    // The sheet is open while a device is stored. If that device is no longer in the current
    // inspection, the state is cleared and ReadyBody returns, since let is inline.
    confirmRemoveDev?.let { dev ->
        val disk = inspection.disks.firstOrNull { it.disk.dev == dev }
            ?: run { confirmRemoveDev = null; return }
        // The wording depends on whether the disk has a key file, which is named as still working
        // alongside the user's password.
        ConfirmSheet(
            title = "Remove the extra password?",
            line = "${plural(disk.extras.size, "extra password")} on " +
                "${lower(disk.disk.title)} will be removed for good. Your own password" +
                "${if (disk.disk.keyFile != null) " and the server's key file keep" else " keeps"} " +
                "working, and each one is checked again first.",
            yes = "Remove",
            no = "Cancel",
            onYes = { confirmRemoveDev = null; hub.removeExtras(server, dev) },
            onNo = { confirmRemoveDev = null },
            danger = true,
        )
    }
}

/** One disk's summary line. */
internal fun diskLine(d: DiskState): String {
    // UNKNOWN slots are only counted and reported. The note is empty when there are none.
    val unknown = d.slots.count { it.kind == SlotKind.UNKNOWN }
    val unknownNote = if (unknown > 0) " · ${plural(unknown, "key slot")} left alone (unclear)" else ""
    // Key file comes first, so a disk with a key file is "left as it is" even when the current
    // password opens it. Example: "/dev/sda2 · The current password opens it · gets the new
    // password", followed by the unclear-slot note when there is one.
    val why = when {
        d.disk.keyFile != null -> "Opens with its own key file, so it's left as it is"
        d.pwOpens -> "The current password opens it · gets the new password"
        else -> "The current password doesn't open it, so it's left as it is"
    }
    return "${d.disk.dev} · $why$unknownNote"
}

/** A label on the left and a short bold value on the right. */
@Composable
internal fun Fact(label: String, value: String, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The unweighted value is measured first, so it keeps its natural width and a long label
        // wraps in the space that is left.
        Text(label, Modifier.weight(1f), color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.width(8.dp))
        Text(
            value,
            color = color,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.End,
        )
    }
}

/** A run's safe-order steps, its done/stopped outcome, and the action row. */
@Composable
private fun ColumnScope.RenewRun(controller: Controller, server: Server, run: DiskRenewRun) {
    val hub = controller.keyHealth
    // The when covers all five outcomes. NONE means the run is still going. Every finished outcome
    // except DONE shows the run's own message.
    val (head, body, tint) = when (run.outcome) {
        RenewOutcome.NONE -> Triple(
            "Renewing…",
            "You can leave this page. The old password works until the new one is proved.",
            Lp.cyan,
        )
        RenewOutcome.DONE -> Triple("Renewed", "The new password is kept in LibreVault.", Lp.green)
        RenewOutcome.DONE_OLD_REMAINS -> Triple("Renewed, one thing left", run.message, Lp.amber)
        RenewOutcome.ROLLED_BACK -> Triple("Stopped · nothing was changed", run.message, Lp.amber)
        RenewOutcome.ROLLBACK_FAILED -> Triple("Stopped · needs a look", run.message, Lp.red)
    }
    PageState(icon = null, title = head, body = body, tint = tint)

    LpCard {
        CardTitle(icon = LpIcons.key, eyebrow = "Steps", title = "Safe order")
        Spacer(Modifier.height(Dim.headerGap))
        // Steps are numbered from 1 in list order.
        run.steps.forEachIndexed { i, step ->
            EntryBox(first = i == 0) {
                Text("${i + 1}. ${step.label}", color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }

    // Buttons appear only once the run has finished. A done run offers only Done.
    if (run.finished) {
        if (run.done) {
            PillButton(
                "Done", LpIcons.check,
                onClick = { hub.leave(server); controller.goBack() },
                style = PillStyle.POSITIVE,
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            // Look again removes the run from hub.runs and starts a new check, so RenewDiskBody
            // goes back to showing the view phases. Done leaves the server and goes back.
            ButtonRow(listOf(
                Btn("Look again", LpIcons.refresh, PillStyle.PRIMARY,
                    onClick = { hub.runs.remove(server.id); hub.check(server) }),
                Btn("Done", LpIcons.check, PillStyle.POSITIVE,
                    onClick = { hub.leave(server); controller.goBack() }),
            ))
        }
    }
}
