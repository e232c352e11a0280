package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.PillStyle

const val APP_VERSION = "0.1.78"

@Composable
fun VaultApp(m: VaultModel) {
    LibreAdminTheme { NebulaBackground { vaultAppContent(m) } }
}

@Composable
fun LockedScreen(m: VaultModel) {
    var main by remember { mutableStateOf("") }
    var rebuilding by remember { mutableStateOf(false) }
    var recovering by remember { mutableStateOf(false) }
    var usePassword by remember { mutableStateOf(false) }
    val pw = remember { PwChoice() }
    VaultPage("LibreVault", "Your vault is locked", LpIcons.lock, null, { SettingsButton(m) }) {
        VaultUpdateStrip()
        // Recovery is checked before rebuild, and either one replaces all the unlock cards.
        when {
            recovering -> RecoverCard(m, {
                recovering = false
                m.lockedError = null
            })
            rebuilding -> VCard { choiceCardContent(pw, m) { rebuilding = it } }
            else -> {
                val lockedNotice = m.lockedNotice
                if (lockedNotice != null) Note(lockedNotice, LpIcons.lock, adaptive = true)
                val reason = m.unlockReason
                if (reason != null) Note(reason, LpIcons.infoCircle, adaptive = m.lockedNotice == null)
                // The PIN card is shown unless the user switched to the password.
                val pinOn = m.pinOn
                if (pinOn && !usePassword) {
                    PinCard(m) {
                        // Clears the PIN error so it is not carried over to the password card.
                        m.lockedError = null
                        usePassword = true
                    }
                } else {
                    VCard { mainCardContent(m, onNam = { main = it }) }
                }
                VCard { recoverCardContent(m, onRecover = { recovering = true }) }
                // The rebuild card is offered only when the connector is damaged.
                if (m.connectorDamaged) VCard { rebuildCardContent { rebuilding = it } }
            }
        }
    }
}

@Composable
fun PinCard(m: VaultModel, usePassword: () -> Unit) {
    var pin by remember { mutableStateOf("") }
    VCard {
        CardTitle(LpIcons.lock, "Unlock with your PIN", null)
        val focus = remember { FocusRequester() }
        // Keyed on focusUnlock, so focus is requested again each time that value changes, not only
        // on first composition.
        LaunchedEffect(m.focusUnlock) { focusUnlockEffect(focus) }
        // The key handler gets a getter and a setter instead of the PIN string, so each key event
        // reads the current text rather than the value from when the modifier was built.
        LpField("", pin, { pin = it },
            Modifier.focusRequester(focus).onPreviewKeyEvent(pinKeyHandler(m, { pin }, { pin = it })),
            secret = true, placeholder = "PIN", leading = LpIcons.key)
        m.lockedError?.let { Warn(it) }
        ButtonRow(listOf(
            spin(Btn("Open my vault", LpIcons.unlock, PillStyle.POSITIVE, enabled = pin.isNotEmpty()) {
                // The field is cleared right after the PIN is handed over, so the entered PIN does
                // not remain in this card's state.
                m.unlockWithPin(pin); pin = ""
            }, m, "Opening…")
        ))
        Row1(LpIcons.key, Lp.Cyan, "Use my Keyring password instead", null, true, usePassword)
    }
}
