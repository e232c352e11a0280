/*
 * Draws the body of one server's storage-box card inside a Compose column, using the values handed
 * to the constructor and the shared hub. It takes one of two paths. If the backups have moved
 * elsewhere, it shows the move and returns early. Otherwise it shows the linked folder or the
 * sub-account, the status notes, and then either the boxes that can be connected or the password
 * and remove actions. Buttons never delete anything directly: they write a key into `confirm` for
 * a confirmation handled elsewhere. Actions run through `storageBoxCardRun`, whose answer lands in
 * `error`.
 */
package org.zalvotix.admin.ui

import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.BoxLink
import org.zalvotix.admin.app.BoxRemote
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.StorageBoxHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.storagebox.SubAccount

/**
 * Only `confirm` and `error` are writable state shared with the caller. Every other input is fixed
 * for the life of the instance, apart from whatever `hub` itself exposes.
 */
internal class StorageBoxCardBody(
    private val moved: Server?,
    private val bare: Boolean,
    private val sub: SubAccount?,
    private val busy: String?,
    private val confirm: MutableState<String>,
    private val hub: StorageBoxHub,
    private val key: String,
    private val c: Controller,
    private val s: Server,
    private val link: BoxLink?,
    private val remote: BoxRemote?,
    private val setUp: Boolean,
    private val scope: CoroutineScope,
    private val error: MutableState<String>,
    private val bsHere: Boolean,
    private val otherBs: Boolean,
) {
    @Composable
    fun ColumnScope.Body() {
        // Once the backups have moved to another server, only that fact and
        // the kept folder are shown.
        val storedAt = moved
        if (storedAt != null) {
            // With `bare` set, no card title is drawn and the move appears as a single fact line
            // instead.
            if (!bare)
                CardTitle(
                    LpIcons.drive,
                    "Off-site: Storage box",
                    "Moved to " + storedAt.name,
                )
            else
                Fact("Moved to " + storedAt.name, icon = LpIcons.bothWays)
            if (sub != null) {
                BoxFact(LpIcons.folder, "Its folder is kept")
                // Removing the kept folder is offered only while no action is running. It uses the
                // "delete" key, the same one as the sub-account delete button at the end of the
                // body.
                if (busy == null) {
                    VSpace(8)
                    PillButton(
                        "Remove", LpIcons.trash, { confirm.value = "delete" },
                        Modifier.fillMaxWidth(), PillStyle.DANGER,
                    )
                }
            }
            hub.notes[key]?.let {
                VSpace(6)
                Text(it, color = Lp.green, style = MaterialTheme.typography.bodySmall)
            }
            if (error.value.isNotBlank()) {
                VSpace(6)
                NoteLine(error.value, Lp.amber, LpIcons.warn)
            }
            // Returning here keeps the box list, the connect buttons and the password actions off
            // a card whose backups have moved.
            return
        }
        if (!bare)
            CardTitle(
                LpIcons.drive,
                "Off-site: Storage box",
                storageBoxLine(c, s),
            ) {
                if (bsHere)
                    Text(
                        "backups on this machine",
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                    )
            }
        // "Checking…" appears only when nothing is linked, nothing is running and the hub has not
        // yet loaded its box list.
        if (link == null && busy == null && !hub.boxesLoaded)
            LoadingLine("Checking\u2026", false, false)
        // A box-list load error is hidden once a folder is linked, since the list is no longer
        // needed for this card.
        if (hub.boxesError.isNotBlank() && link == null)
            NoteLine(hub.boxesError, Lp.amber, LpIcons.warn)
        if (sub != null) {
            EntryBox(top = true) {
                // The path comes from the linked sub-account's home when there is one, otherwise
                // from `backups/` plus the username. For example, username "ab" gives "host /
                // backups/ab". Before setup with no link, only the host is shown.
                Text(
                    if (setUp || link != null)
                        sub.host + " / " + (link?.sub?.home ?: "backups/" + sub.username)
                    else sub.host,
                    style = MaterialTheme.typography.bodyMedium,
                    fontFamily = FontFamily.Monospace,
                    overflow = TextOverflow.Ellipsis, maxLines = 1,
                )
                // A linked folder needs no status; otherwise `backupAccountDetail` explains how
                // far setup has got.
                Text(
                    if (link != null) "Backups here land in this folder"
                    else backupAccountDetail(sub, setUp, s, remote),
                    modifier = Modifier.padding(top = 3.dp),
                    color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                    overflow = TextOverflow.Ellipsis, maxLines = 2,
                )
            }
        }
        remote?.problem?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
        hub.notes[key]?.let {
            VSpace(6)
            Text(it, color = Lp.green, style = MaterialTheme.typography.bodySmall)
        }
        if (error.value.isNotBlank()) {
            VSpace(6)
            NoteLine(error.value, Lp.amber, LpIcons.warn)
        }
        // What keeps the box from being used is only shown while nothing is running.
        hub.blocker(s)?.let {
            if (busy == null) {
                VSpace(6)
                NoteLine(it, Lp.muted, LpIcons.infoCircle)
            }
        }
        // While an action is running, everything below is skipped, so no second action can be
        // started from this card.
        if (busy != null) return
        VSpace(12)
        if (!setUp) {
            val shown = run {
                // The list is copied once, so the empty check and the filter see the same
                // contents.
                val held = hub.boxes.toList()
                // The "no storage box yet" note needs a finished load with no error, so neither a
                // pending load nor a failed one reads as an empty account.
                if (held.isEmpty() && hub.boxesLoaded && hub.boxesError.isBlank())
                    NoteLine(
                        "This account has no storage box yet. Order one at the company, then come back.",
                        Lp.muted, LpIcons.infoCircle,
                    )
                // A sub-account pins one box, so others are not offered to it.
                if (sub != null) held.filter { it.id == sub.boxId } else held
            }
            // Only the first entry gets `top = true`.
            shown.forEachIndexed { i, box ->
                EntryBox(top = i == 0) {
                    // A blank name falls back to "Storage box". A location is appended after a dot
                    // only when it is present and not blank.
                    Text(
                        box.name.ifBlank { "Storage box" } +
                            if (box.location.isNullOrBlank()) "" else " · " + box.location,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        box.id.toString() + " · " + box.username,
                        modifier = Modifier.padding(top = 3.dp),
                        color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis, maxLines = 1,
                    )
                    if (bsHere) {
                        VSpace(10)
                        // Connecting is offered only when backups run on this machine.
                        // `useForBackups` runs through `storageBoxCardRun`, so its answer shows up
                        // in `error`.
                        PillButton(
                            "Connect to this server", LpIcons.link,
                            { storageBoxCardRun(scope, error) { hub.useForBackups(s, box.id) } },
                            Modifier.fillMaxWidth(), PillStyle.PRIMARY,
                        )
                    }
                    if (otherBs) {
                        VSpace(8)
                        Text(
                            "This is the only storage box; the backup server below has its own, and the two do not share one.",
                            color = Lp.muted, style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        } else {
            // Once setup is done, the box list gives way to these two actions. Reset password is
            // enabled only while `hub.blocker(s)` reports nothing.
            ButtonRow(
                listOf(
                    Btn(
                        "Reset password", LpIcons.key, PillStyle.PRIMARY,
                        hub.blocker(s) == null,
                    ) {
                        storageBoxCardRun(scope, error) { hub.resetPassword(s) }
                    },
                    Btn("Remove", LpIcons.trash, PillStyle.DANGER) {
                        // This writes "remove", a different key from the "delete" used for the
                        // sub-account, so the confirmation handler can tell the two apart.
                        confirm.value = "remove"
                    },
                ),
            )
        }
        val current = sub
        // Deleting the sub-account together with its backups is offered only when the sub-account
        // is marked `ours`.
        if (current != null && current.ours) {
            VSpace(8)
            PillButton(
                "Delete the sub-account and its backups", LpIcons.trash,
                { confirm.value = "delete" },
                Modifier.fillMaxWidth(), PillStyle.DANGER,
            )
        }
    }
}

/**
 * Runs a storage box action in [scope]; what it answers lands in [error], and a null answer
 * clears it.
 */
internal fun storageBoxCardRun(scope: CoroutineScope, error: MutableState<String>, action: suspend () -> String?) {
    // The action runs in its own coroutine. A null answer writes an empty string, which the card's
    // `isNotBlank` checks treat as no error.
    scope.launch { error.value = action() ?: "" }
}

/** How the sub-account stands for [s] when no folder is linked yet. */
private fun backupAccountDetail(sub: SubAccount, setUp: Boolean, s: Server, remote: BoxRemote?): String = when {
    // The cases are checked in order. If setup is not done, that message wins even when `remote`
    // holds data. Then an unread remote is reported, then a disabled one.
    !setUp -> "Sub-account ${sub.username}, not used by ${s.name} yet"
    remote == null -> "Not read from ${s.name} yet"
    !remote.enabled -> "Turned off on ${s.name}"
    else -> "${s.name} backs up here"
}
