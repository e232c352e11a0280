package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.CopyHealth
import org.zalvotix.vault.core.CopyTone

/**
 * Status row describing the state of the vault's backup copy, with a
 * "Set up again" or "Try again" action where one applies.
 */
@Composable
private fun CopyHeader(model: VaultModel, v: ServerView) {
    val copy = v.copyLine
    copyName(model, v)
    if (!CopyText.showChip(copy)) {
        // No chip to show: report the copy as up to date.
        StatusRow(
            tone = Lp.green, icon = LpIcons.check,
            title = "Up to date", detail = "Refreshed just now" + keptWords(model, v),
        )
        return
    }
    // Relies on showChip returning true only when the line is non-null; a null line here throws.
    val line = copy!!
    val tone = when (line.tone) {
        CopyTone.GREEN -> Lp.green
        CopyTone.AMBER -> Lp.amber
        CopyTone.ORANGE -> Lp.orange
        else -> Lp.muted
    }
    // "Set up again" is offered only for a wrong certificate.
    val needsSetUpAgain = line.health == CopyHealth.WRONG_CERTIFICATE
    StatusRow(
        tone = tone,
        icon = if (line.tone == CopyTone.GREEN) LpIcons.check else LpIcons.cloud,
        title = when (line.health) {
            // CATCHING_UP reads the same as GOOD to the user.
            CopyHealth.GOOD, CopyHealth.CATCHING_UP -> "Up to date"
            CopyHealth.BEHIND -> "Backup copy a little behind"
            CopyHealth.STALE -> "Backup copy out of date"
            CopyHealth.FAILING -> "Backup copy isn't updating"
            CopyHealth.OLDER_REFUSED -> "Backup copy kept a newer version"
            // vpnUp can be null, and only a definite false asks to turn on LibreVPN; null falls
            // through to the generic message.
            CopyHealth.UNREACHABLE ->
                if (model.vpnUp(v) == false) "Turn on LibreVPN for the backup copy"
                else "Can't check the backup copy"
            CopyHealth.WRONG_CERTIFICATE -> "Backup copy needs setting up again"
            CopyHealth.REFUSED -> "Backup copy isn't running"
            else -> "Backup copy not checked"
        },
        detail = v.copyMessage,
        action = {
            when {
                // Checked first, so a wrong certificate gets "Set up again" whatever its tone.
                // Both buttons stay disabled while copyBusy is set.
                needsSetUpAgain -> PillButton(
                    "Set up again", LpIcons.refresh,
                    { model.setCopyUpAgain(v) }, it, PillStyle.POSITIVE, !v.copyBusy, true,
                )
                // Retry is offered only for the AMBER and GREY tones.
                line.tone == CopyTone.AMBER || line.tone == CopyTone.GREY ->
                    PillButton(
                        "Try again", LpIcons.refresh,
                        { v.copyLine = null; model.checkCopy(v) },
                        it, PillStyle.PRIMARY, !v.copyBusy, true,
                    )
            }
        },
    )
}

/**
 * Whether the backup copy reports GOOD or CATCHING_UP while the vault is open,
 * loaded, reached directly, online, idle and free of copy messages.
 */
fun copyGood(v: ServerView): Boolean {
    // Only Opened counts; a Fixed vault is never reported good.
    if (v.access !is Access.Opened) return false
    if (v.conn.vaultCopy == null) return false
    val line = v.copyLine
    // A null line fails here, since null equals neither GOOD nor CATCHING_UP.
    if (line?.health != CopyHealth.GOOD && line?.health != CopyHealth.CATCHING_UP) return false
    if (v.loading && v.access == null) return false
    if (v.viaCopy != null) return false
    // Any pending wait count, offline state or copy message keeps the copy from counting as good.
    if (v.offline || v.waiting != 0 || v.copyMessage != null) return false
    return true
}

/** The backup copy's own name when it has a non-blank one, else the model's backup label. */
private fun copyName(model: VaultModel, v: ServerView): String? {
    val name = v.conn.vaultCopy?.backupName?.takeIf { it.isNotBlank() } ?: model.backupLabel
    return name
}

@Composable
fun ServerScreen(m: VaultModel, v: ServerView) {
    // These flags are not keyed by server id, so an open dialog or menu stays open across a server
    // change.
    var menu by remember { mutableStateOf(false) }
    var confirmStop by remember { mutableStateOf(false) }
    var wipe by remember { mutableStateOf(false) }
    var askDelete by remember { mutableStateOf(false) }
    var moveSel by remember { mutableStateOf(false) }
    var newFolderSel by remember { mutableStateOf(false) }
    // Cleans up when the shown server changes or the screen leaves.
    DisposableEffect(v.conn.id) {
        // Clears the primary mark so it does not outlive this server's screen.
        onDispose { m.markPrimary(null) }
    }
    // Keyed by server id, so switching servers resets the toggle to Preview.devices.
    var showDevices by remember(v.conn.id) { mutableStateOf(Preview.devices) }

    // Opened or Fixed decides between the file list and the "isn't open" message.
    val usable = v.access is Access.Opened || v.access is Access.Fixed
    val kept = v.conn.vaultCopy
    // Bumped to ask the page to open its search; reset when the server changes.
    var searchAsk by remember(v.conn.id) { mutableStateOf(0) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Below 560 dp the copy status row is left out of the top bar to save room.
        val narrow = maxWidth < 560.dp
        VaultPage(
            title = v.name,
            subtitle = when {
                v.selecting -> "${v.selected.size} selected"
                else -> m.nameTag(v) ?: "Your vault"
            },
            icon = LpIcons.server,
            onBack = { m.go(Screen.Home) },
            actions = {
                if (kept != null && !narrow) CopyHeader(m, v)
                if (usable) {
                    // A counter rather than a flag, so every press is a new value and reopens
                    // search even when pressed twice.
                    IconButton(onClick = { searchAsk++ }) {
                        Icon(LpIcons.search, contentDescription = "Search")
                    }
                }
                IconButton(onClick = { menu = true }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "More")
                }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = { Text(if (showDevices) "Hide devices" else "Show devices") },
                        onClick = { menu = false; showDevices = !showDevices },
                    )
                    // Stopping is offered only while the vault is Opened or Fixed; erasing is
                    // always offered.
                    if (usable) DropdownMenuItem(
                        text = { Text("Stop server") },
                        onClick = { menu = false; confirmStop = true },
                    )
                    DropdownMenuItem(
                        text = { Text("Erase everything") },
                        onClick = { menu = false; wipe = true },
                    )
                }
            },
            maxWidth = 560.dp,
            selection = {
                if (v.selecting) {
                    // Details needs exactly one item; zip needs at least one.
                    SelectionBar(
                        count = v.selected.size,
                        canDetails = v.selected.size == 1,
                        canZip = v.selected.isNotEmpty(),
                        allStarred = v.selected.all { it in v.starredIds },
                        onOpen = { v.selected.forEach { m.open(it, v) } },
                        onShare = { m.shareSelected(v) },
                        onMove = { moveSel = true },
                        onStar = { m.starSelected(v) },
                        onClip = { m.copySelected(v) },
                        onDownload = { m.downloadSelected(v) },
                        onInfo = { m.go(Screen.Details(v.conn.id)) },
                        onZip = { m.downloadZip(v) },
                        onDelete = { askDelete = true },
                        onClose = { m.clearSelection(v) },
                    )
                }
            },
        ) {
            if (usable) {
                FileList(
                    m, v,
                    searchAsk = searchAsk,
                    showDevices = showDevices,
                    onNewFolder = { newFolderSel = true },
                )
            } else {
                Column(
                    Modifier.fillMaxSize().padding(32.dp),
                    verticalArrangement = Arrangement.Center,
                ) {
                    Text("The server isn't open.", fontSize = 20.sp)
                    // Each status line is shown only when non-null, with its own spacer, so
                    // nothing is drawn for a missing line.
                    v.statusCaption(
                        onScreen = null,
                        beforeSync = "Connecting...",
                        settingUp = "Setting it up...",
                        emptyCaption = "No files yet",
                    )?.let { line ->
                        Spacer(Modifier.height(8.dp))
                        Text(line, color = Lp.muted, fontSize = 13.sp)
                    }
                    v.statusLine(m.connected)?.let { line ->
                        Spacer(Modifier.height(6.dp))
                        Text(line, color = Lp.muted, fontSize = 13.sp, lineHeight = 20.sp)
                    }
                }
            }
            // Each dialog clears its flag before running the action, so it closes even if the
            // action shows something else.
            if (askDelete) ConfirmDialog(
                title = "Delete the selected items?", confirm = "Delete",
                onConfirm = { askDelete = false; m.deleteSelected(v) },
                onDismiss = { askDelete = false },
            )
            if (moveSel) FolderPicker(m, v, onDismiss = { moveSel = false })
            if (newFolderSel) NewFolderDialog(m, v, onDismiss = { newFolderSel = false })
            if (confirmStop) ConfirmDialog(
                title = "Stop the server?", confirm = "Stop",
                onConfirm = { confirmStop = false; m.stop(v) },
                onDismiss = { confirmStop = false },
            )
            // Erasing always goes through this confirmation.
            if (wipe) ConfirmDialog(
                title = "Erase everything on this server?", confirm = "Erase",
                onConfirm = { wipe = false; m.wipe(v) },
                onDismiss = { wipe = false },
            )
        }
    }
}
