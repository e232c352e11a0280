/*
 * Builds the sheet for adding a source to server s. A per-server mode kept in hub.addMode picks
 * the view: no entry shows the two choices, "mine" lists the servers that addableSources allows,
 * and "hand" shows the form for a server typed in by hand. Going back clears that mode and resets
 * hub.hand(s), so the choice screen returns. In the by-hand flow, hub.addByHand is first called
 * with confirmed = false. Once hand.look is filled in, the fingerprint is shown, and a second call
 * with confirmed = true does the add. A non-blank hand.done switches the sheet to its success
 * view.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.app.AcceptInstall
import androidx.compose.ui.text.font.FontFamily

// A source is a server that sends its backups to this one. Two ways to add
// one: "one of my servers" (the app does it, nothing typed) or "a server I
// can't sign in to" (its address + the code it shows, the fingerprint checked
// by eye).

fun addableSources(c: Controller, bs: Server): List<Server> =
    c.servers.filter { s ->
        if (s.id == bs.id) return@filter false
        // Skips servers that are already paired as members; a null paired passes, because only an
        // explicit true excludes.
        if (s.paired?.isMember == true) return@filter false
        // A server that is itself a backup server can't also be offered as a source.
        if (c.backupServers.isBackupServer(s)) return@filter false
        // Drops servers whose caps report basic and servers without SSH; a server with no caps
        // entry (null) passes this check.
        if (c.caps.of(s)?.basic == true || !c.hasSsh(s)) return@filter false
        // Keeps the server unless it already sends to bs; a server with no current target (null)
        // is kept.
        c.backupServers.sourceFor(s)?.first?.id != bs.id
    }

// The add sheet: first the choice of way, then the sheet for that way.
@Composable
fun AddSourceSheet(c: Controller, s: Server, close: () -> Unit) {
    val hub = c.backupServers
    val mode = hub.addMode[s.id]
    // Remembered per hub and s, so the lambda keeps its identity across recompositions. It clears
    // the mode, which brings back the choice screen, and it blanks look, error and done. The typed
    // address, code and name are kept.
    val reset = remember(hub, s) {
        { hub.addMode.remove(s.id); hub.hand(s).apply { look = null; error = ""; done = "" } }
    }
    // Any other value, null included, falls through to the choice screen.
    when (mode) {
        "mine" -> LpSheet(
            "One of my servers", "Added to ${s.name} by itself",
            close, onBack = remember(reset) { { reset() } }, icon = LpIcons.server,
        ) {
            val list = addableSources(c, s)
            // With an empty list only this note is drawn, because forEachIndexed below then draws
            // no rows.
            if (list.isEmpty()) {
                NoteLine(
                    "Every server you can sign in to is already a source here, or none runs ZalvoTix. Use \"A server I can't sign in to\" for another.",
                    Lp.muted, LpIcons.infoCircle,
                )
            } else {
                NoteLine(
                    "The server opens a one-time connection and ${s.name} connects to it. The server never reaches out, and nothing is typed.",
                    Lp.cyan, LpIcons.infoCircle,
                )
            }
            // Only the first entry gets true, the same flag that ChoiceRow passes as selected.
            list.forEachIndexed { i, other -> EntryBox(i == 0) { sourceEntry(hub, s, c, other) } }
        }
        "hand" -> HandAddSheet(c, s, close, remember(reset) { { reset() } })
        else -> LpSheet(
            "Add a source", "A server that sends its backups to ${s.name}",
            close, icon = LpIcons.plus,
        ) {
            // Each choice only writes the mode that the when above reads; nothing is added at this
            // step.
            ChoiceRow(true, LpIcons.server, "One of my servers", "The app does it for you",
                remember(hub, s) { { hub.addMode[s.id] = "mine" } })
            ChoiceRow(false, LpIcons.link, "A server I can't sign in to",
                "Its address and a code from its Backups page",
                remember(hub, s) { { hub.addMode[s.id] = "hand" } })
        }
    }
}

@Composable
private fun ChoiceRow(selected: Boolean, icon: ImageVector, title: String, line: String, onClick: () -> Unit) {
    // The whole box is the click target, with the Button role for accessibility.
    EntryBox(selected, Modifier.clickable(role = Role.Button, onClick = onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconBadge(icon, Lp.cyan, 34.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            // The arrow has no content description, since the title and the line already describe
            // the row.
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
        }
    }
}

/** One of your servers that can send its backups here, with the button that links it. */
@Composable
private fun sourceEntry(hub: BackupServerHub, s: Server, c: Controller, other: Server) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        IconBadge(LpIcons.server, Lp.cyan, 34.dp)
        Spacer(Modifier.width(12.dp))
        Text(other.name, Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
        // Links other as the source of s, and stays disabled while backupLink is running, so a
        // second link can't start before the first ends.
        PillButton("Add", LpIcons.plus, { c.backupLink.open(other, s) }, Modifier, PillStyle.TONAL,
            enabled = !c.backupLink.running)
    }
}

/** What the typed address answered, to check by eye: its name, version and fingerprint. */
@Composable
private fun insetContent(look: AcceptInstall) {
    // A blank name is left out. The fingerprint is always shown, in monospace, so it can be
    // compared character by character.
    if (look.name.isNotBlank()) Text(look.name, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
    Text("Fingerprint", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
    Text(look.fingerprint, style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace))
}

// By hand: the address and code the source shows, the fingerprint checked by
// eye.
@Composable
private fun HandAddSheet(c: Controller, s: Server, close: () -> Unit, dismiss: () -> Unit) {
    val hub = c.backupServers
    val hand = hub.hand(s)
    val scope = rememberCoroutineScope()
    LpSheet(
        "A server I can't sign in to", "Added to ${s.name} with its code",
        close, onBack = dismiss, icon = LpIcons.link,
    ) {
        // done takes precedence over both the form and the fingerprint view. The Done button
        // clears it before closing, so the next opening shows the form again.
        if (hand.done.isNotBlank()) {
            SuccessBox(hand.done)
            PillButton("Done", LpIcons.check, remember(hand, close) { { hand.done = ""; close() } },
                Modifier.fillMaxWidth(),
                style = PillStyle.OUTLINED)
            // Leaves the content lambda, so no error note or other buttons are drawn under the
            // success box.
            return@LpSheet
        }
        val look = hand.look
        if (look == null) {
            NoteLine(
                "On that server open Backups, Connect to a LibreBackup. It shows a code and its address. Type them here and ${s.name} connects to it.",
                Lp.muted, LpIcons.infoCircle,
            )
            // The address is trimmed on every edit, and any edit to any field clears the previous
            // error.
            LpField("Its address", hand.address,
                remember(hand) { { v: String -> hand.address = v.trim(); hand.error = "" } },
                placeholder = "backups.example.org:8443")
            LpField("The code it shows", hand.code,
                remember(hand) { { v: String -> hand.code = v; hand.error = "" } },
                placeholder = "ABCD-EFGH-JKMN",
                transform = Typing.upperNoSpaces(14))
            LpField("A name for it here", hand.name,
                remember(hand) { { v: String -> hand.name = v; hand.error = "" } },
                placeholder = "my-server",
                transform = Typing.lowerNoSpaces(40))
        } else {
            // A blank name falls back to "the server". The version part is added only when the
            // version is non-blank.
            NoteLine(
                "${s.name} reached ${look.name.ifBlank { "the server" }}" +
                    (look.version.takeIf { it.isNotBlank() }?.let { " (ZalvoTix $it)" } ?: "") +
                    ". Check that this fingerprint is the one on its Backups page. If it is, add it. If not, stop: something may be in the way.",
                Lp.cyan, LpIcons.infoCircle,
            )
            InsetPanel { insetContent(look) }
        }
        // Shown in both the form view and the fingerprint view, so a failure from either call is
        // visible.
        if (hand.error.isNotBlank()) NoteLine(hand.error, Lp.amber, LpIcons.warn)
        if (look == null) {
            // Enabled only when address, code and name are all non-blank; while hand.busy is set,
            // the button shows "Looking…".
            PillButton("Look at it", LpIcons.search,
                remember(scope, hub, s) { { scope.launch { hub.addByHand(s, confirmed = false) } } },
                Modifier.fillMaxWidth(),
                style = PillStyle.FILLED,
                enabled = hand.address.isNotBlank() && hand.code.isNotBlank() && hand.name.isNotBlank(),
                busy = hand.busy, busyLabel = "Looking…")
        } else {
            // The same call with confirmed = true, made only after the fingerprint has been shown.
            PillButton("It matches, add it", LpIcons.check,
                remember(scope, hub, s) { { scope.launch { hub.addByHand(s, confirmed = true) } } },
                Modifier.fillMaxWidth(),
                style = PillStyle.POSITIVE,
                busy = hand.busy, busyLabel = "Adding…")
            // Clearing look returns to the form with the typed fields intact, and nothing is
            // added.
            PillButton("It doesn't match", LpIcons.x,
                remember(hand) { { hand.look = null } }, Modifier.fillMaxWidth(),
                style = PillStyle.OUTLINED)
        }
    }
}
