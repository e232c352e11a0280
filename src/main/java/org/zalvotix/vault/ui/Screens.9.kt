package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.Kept

private fun keptWords(m: VaultModel, v: ServerView): String {
    val id = m.serverIdOf(v) ?: return ""
    if (!m.keepKeyring || m.keepWeak) return ""
    // Only servers where this device keeps its own Keyring get the note.
    val mine = m.linkServers.any { it.serverId == id && m.keepsMine(it) }
    if (!mine) return ""
    return when (m.keptStatus[id]?.state) {
        Kept.KEPT -> " · Keyring kept here"
        // Missing and offline look the same to the user; DIFFERENT and unknown states add nothing
        // here.
        Kept.MISSING, Kept.OFFLINE -> " · Keyring not kept here yet"
        else -> ""
    }
}

@Composable
private fun KeptProblem(m: VaultModel, v: ServerView) {
    val id = m.serverIdOf(v) ?: return
    val state = m.keptStatus[id]?.state
    // Keyed on the server id, so a pending confirmation does not carry over when this composable
    // is shown for another server.
    val confirming = remember(id) { mutableStateOf(false) }
    if (m.keepKeyring && state == Kept.DIFFERENT) {
        StatusRow(Lp.amber, LpIcons.key,
            "The Keyring kept on ${v.name} is a different one", null, alsoLeaving = true) { mod ->
            PillButton("Replace it", LpIcons.refresh, { confirming.value = true },
                mod, PillStyle.PRIMARY, enabled = true, busy = m.busy, busyLabel = "Replacing…")
        }
    }
    // The dialog depends only on the flag, so it stays open until confirmed or dismissed even if
    // the state stops being DIFFERENT.
    if (confirming.value) {
        ConfirmDialog(
            title = "Replace the Keyring kept on ${v.name}?",
            detail = "The one there is locked with another password. This device's Keyring takes its place. Nothing on your devices changes.",
            action = "Replace",
            onConfirm = { confirming.value = false; m.replaceKept(id) },
            onDismiss = { confirming.value = false },
        )
    }
}


/**
 * A server this vault has, but with no address on this device yet.
 * Lets the user type its address.
 */
@Composable
private fun NoPlaceCard(m: VaultModel, v: ServerView) {
    // Typing state and draft text reset when the connection id changes.
    val typing = remember(v.conn.id) { mutableStateOf(false) }
    val text = remember(v.conn.id) { mutableStateOf("") }
    StatusCard(
        tone = Tone.WARN,
        title = "This vault's server isn't known on this device yet",
        detail = null,
        icon = LpIcons.server,
    ) {
        if (!typing.value) {
            Row1(LpIcons.edit, Lp.cyan, "Type its address", null, true, { typing.value = true })
        } else {
            LpField("", text.value, { text.value = it },
                placeholder = "Address, like http://10.8.0.1:8412")
            // The button stays disabled while the address is blank.
            ButtonRow(listOf(spin(Btn("Use this address", LpIcons.check, PillStyle.POSITIVE,
                text.value.isNotBlank()) { m.typeAddress(v, text.value) }, m, "Saving…")))
        }
    }
}
