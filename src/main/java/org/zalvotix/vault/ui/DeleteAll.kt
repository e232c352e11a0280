/*
 * Shows a sheet that collects wipe options and a typed confirmation, then calls m.deleteEverything
 * and switches to a progress view. The warning's counts come from v.items, split by
 * kind.isServerItem, and from the folder list in v.vault. While the wipe runs, the sheet shows
 * v.wipeLine. Once running is set and wipeLine is null, the wipe counts as finished and
 * v.wipeResult decides how the outcome is shown.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpSheet
import org.zalvotix.admin.ui.LpSwitch
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

/**
 * Deletes every entry on a server after a typed confirmation: "DELETE" or the
 * server's name. An option also deletes the entries ZalvoTix made for that
 * server; it is off by default.
 */
@Composable
fun DeleteEverythingSheet(m: VaultModel, v: ServerView, close: () -> Unit) {
    var deletePortal by remember { mutableStateOf(false) }
    // Folders are deleted by default, unlike the entries made for the server.
    var deleteFolders by remember { mutableStateOf(true) }
    var typed by remember { mutableStateOf("") }
    // Set once the wipe is started; the sheet then shows its progress.
    var running by remember { mutableStateOf(false) }
    // Clears the result of an earlier wipe.
    LaunchedEffect(Unit) { v.wipeResult = null }

    // Held by remember, so the folders are counted again only when v.items or v.folderTick
    // changes.
    val folders = remember(v.items, v.folderTick) { v.vault.folders().size }
    val normal = v.items.count { !it.kind.isServerItem }
    val portal = v.items.count { it.kind.isServerItem }
    // Example: with 10 normal and 3 server-made entries, this is 10 with the switch off and 13
    // with it on.
    val happening = normal + if (deletePortal) portal else 0
    val wiping = v.wipeLine != null
    // Needs running as well, so an idle model before the button is pressed is not taken as a
    // finished wipe.
    val finished = running && !wiping
    // Case is forgiven for the server's name only.
    val confirmed = typed.trim() == "DELETE" || typed.trim().equals(v.name, ignoreCase = true)

    LpSheet(
        title = "Delete everything",
        subtitle = v.name,
        onClose = { if (!wiping) close() },
        icon = LpIcons.trash,
    ) {
        if (!running) {
            // The folder clause appears only when folders will be deleted, so the warning names
            // exactly what the button removes.
            val warning = "This deletes ${plural(happening, "entry", "entries")}" +
                (if (deleteFolders) " and ${plural(folders, "folder")}" else "") +
                " on ${v.name}, for good. It can't be undone and nothing is kept in a bin."
            Note(warning, LpIcons.alert, Lp.red, wrap = true)

            // Shown only when server-made entries exist and are being kept.
            if (portal > 0 && !deletePortal) {
                Note("${plural(portal, "entry", "entries")} that ZalvoTix made for " +
                    "${v.name} stay.", LpIcons.infoCircle)
            }

            Row1(
                LpIcons.key,
                Lp.cyan,
                "Also delete entries ZalvoTix made",
                "Server keys and passwords. The ZalvoTix app will no longer find them.",
                false,
                { deletePortal = !deletePortal },
            ) {
                LpSwitch(deletePortal, { deletePortal = it }, contentLabel = "Also delete entries ZalvoTix made")
            }
            Row1(
                LpIcons.folder,
                Lp.cyan,
                "Delete folders too",
                "Folders are removed with their entries.",
                false,
                { deleteFolders = !deleteFolders },
            ) {
                LpSwitch(deleteFolders, { deleteFolders = it }, contentLabel = "Delete folders too")
            }

            LpField(
                "",
                typed,
                { typed = it },
                placeholder = "Type DELETE or ${v.name}",
            )

            PillButton(
                "Delete everything",
                LpIcons.trash,
                {
                    // Set before the call so the sheet switches to the progress view at once.
                    running = true
                    m.deleteEverything(v, deletePortal, deleteFolders)
                },
                style = PillStyle.DANGER,
                enabled = confirmed && (happening + if (deleteFolders) folders else 0) > 0,
                busy = m.busy,
                busyLabel = "Deleting…",
                modifier = Modifier.fillMaxWidth(),
            )
            PillButton(
                "Cancel",
                LpIcons.x,
                { close() },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.PRIMARY,
            )
        } else {
            // A result starting with "Stopped" or "Can't" marks a failed or interrupted wipe. A
            // null result still counts as fine.
            val fine = finished && (v.wipeResult?.startsWith("Stopped") != true) &&
                (v.wipeResult?.startsWith("Can't") != true)
            StatusRow(
                color = when {
                    // Green means success, amber a stopped or failed wipe, and cyan a wipe still
                    // in progress.
                    finished && fine -> Lp.green
                    finished -> Lp.amber
                    else -> Lp.cyan
                },
                icon = if (finished) LpIcons.check else LpIcons.trash,
                title = if (finished) (v.wipeResult ?: "Done.") else (v.wipeLine ?: "Deleting…"),
                subtitle = if (finished) null else "Please keep LibreVault open.",
                loading = !finished,
            )
            // No button is offered until the wipe finishes, which matches the blocked close.
            if (finished) {
                PillButton(
                    "Close",
                    LpIcons.check,
                    { close() },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.PRIMARY,
                )
            }
        }
    }
}
