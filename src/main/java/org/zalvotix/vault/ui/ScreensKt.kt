package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone

/** Unlock with a PIN, instead of the Keyring password. */
@Composable
fun PinScreen(m: VaultModel) {
    var pin by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    VaultPage(
        "Unlock with a PIN",
        eyebrow = "A quicker way in",
        icon = LpIcons.Lock,
        onBack = { m.go(Screen.Settings) },
    ) {
        // Which card shows follows m.pinOn alone. The typed values persist across both branches,
        // since they are remembered above.
        if (!m.pinOn) {
            StatusCard(
                Tone.PLAIN,
                "Unlock with a PIN is off",
                "Pick a PIN of at least 4 characters. Your Keyring password keeps working.",
                icon = LpIcons.Lock,
            ) {
                KeyField(pin, "New PIN", { pin = it }, placeholder = "At least 4 characters")
                Spacer(Modifier.height((S * 0.6f).dp))
                // The mismatch error stays hidden while the PIN is empty, so an untouched form
                // shows no error.
                KeyField(confirm, "Again to confirm", { confirm = it }, err = pin.isNotEmpty() && pin != confirm)
                Spacer(Modifier.height((S * 0.6f).dp))
                // Both fields are cleared right after setUnlockPin gets their values, whatever it
                // makes of them. A rejected PIN has to be typed again.
                Button(
                    { m.setUnlockPin(pin, confirm); pin = ""; confirm = "" },
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(m.zr),
                ) { Text("Save PIN") }
            }
        } else {
            StatusCard(
                Tone.GOOD,
                "Unlock with a PIN is on",
                "Type your PIN instead of the Keyring password. The Keyring password always works too.",
                icon = LpIcons.Lock,
            )
            VCard {
                Button(
                    { m.clearUnlockPin() },
                    Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(m.zr),
                    colors = ButtonDefaults.buttonColors(containerColor = if (m.isDark) Lp.DarkSurf2 else Lp.LightSurf2),
                ) { Text("Turn it off", color = if (m.isDark) Lp.DarkText else Lp.LightText) }
            }
        }
        // The notice shows under either card, so feedback from saving or clearing the PIN appears
        // here.
        m.notice?.let { Note(it, LpIcons.Check, Lp.Green) }
    }
}

/** Connect a server. When [first] is true, [StartOptions] is shown above the form. */
@Composable
fun AddServerScreen(m: VaultModel, first: Boolean) {
    // Refetch the ready links whenever the window regains focus.
    val focused = androidx.compose.ui.platform.LocalWindowInfo.current.isWindowFocused
    // Keyed on focus, so it restarts on every focus change but only refreshes when focus is
    // gained.
    LaunchedEffect(focused) { if (focused) m.refreshLinks() }
    // Runs once while this screen is composed and is cancelled when it leaves composition. That
    // cancellation is the only way the loop below ends.
    LaunchedEffect(Unit) {
        // Also poll every four seconds after a first wait, skipping the
        // refresh while the model is inline.
        kotlinx.coroutines.delay(4_000)
        // The first poll comes four seconds in, so it does not double the focus refresh that runs
        // at once when the window already has focus.
        while (true) {
            if (!m.inline) m.refreshLinks()
            kotlinx.coroutines.delay(4_000)
        }
    }
    VaultPage(
        "Add your server",
        icon = LpIcons.Server,
        onBack = { m.back() },
    ) {
        when (m.start) {
            Start.Form -> {
                // Only the first-server flow puts StartOptions above the form.
                if (first) StartOptions(m)
                // Ready links are offered first unless more options were asked for.
                if (m.linkReady.isNotEmpty() && !m.moreOptions) ReadyServers(m)
                else StartForm(m)
            }
            Start.Connecting ->
                VCard { Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size((S * 0.8f).dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width((S * 0.8f).dp))
                    Text("Finding the server...")
                } }
            Start.Found -> {
                // Remembered inside the Found branch, so a typed password is dropped once the
                // start state moves on and returns.
                var main by remember { mutableStateOf("") }
                // The name the user gave, else the host of the address.
                val name = m.formName.ifBlank { VaultModel.hostOf(m.formAddress) }
                if (m.foundLeadsWithKeyring) {
                    StatusCard(
                        Tone.GOOD,
                        "$name already has a vault",
                        "It was made on another of your devices. Bring your Keyring here and it opens by itself.",
                        icon = LpIcons.Shield,
                    )
                    StartOptions(m, "Bring your Keyring here", null)
                    VCard {
                        PrimaryButton("Open it", { m.finishStart() })
                    }
                } else StatusCard(
                    Tone.GOOD,
                    "$name already has a vault",
                    "Type $name vault password once. LibreVault keeps it from then on.",
                    icon = LpIcons.Shield,
                ) {
                    // The keyboard action and the disabled button both keep an empty password from
                    // reaching finishStart from this form.
                    KeyField(main, "$name vault password", { main = it }) {
                        if (main.isNotEmpty()) m.finishStart(main)
                    }
                    Spacer(Modifier.height((S * 0.6f).dp))
                    PrimaryButton("Open $name", { m.finishStart(main) }, enabled = main.isNotEmpty())
                }
                // Shown only on the password path, and only while no keyring is loaded.
                if (m.keyring == null && !m.foundLeadsWithKeyring)
                    Note("Next: your Keyring password.", LpIcons.Key)
            }
            Start.Creating ->
                VCard { Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size((S * 0.8f).dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width((S * 0.8f).dp))
                    Text("Making this server's vault")
                } }
            Start.MainPassword -> {
                // Remembered only while the start state stays MainPassword. Leaving that step and
                // coming back gives a fresh entry.
                val entry = remember { KeyEntry() }
                VCard {
                    PasswordField(entry) {}
                    Text("At least 12 characters. The vault and the Keyring both open with it.",
                        style = MaterialTheme.typography.labelSmall)
                }
                if (m.pendingCreate)
                    Note("Next: LibreVault makes ${m.formName.ifBlank { "this server" }}'s vault with a strong password of its own",
                        icon = LpIcons.Sparkle, tone = Lp.Green)
                Warn("Each server's vault password is kept in the LibreVault Keyring. Save a copy makes a Server passwords sheet, for if every device is lost.")
            }
            Start.RestoreLink, Start.RestoreMain,
            Start.JoinForm, Start.JoinWaiting, Start.JoinMain, Start.ServerMain ->
                RestoreSteps(m)
            Start.NotInvited -> {
                StatusCard(Tone.WARN, "Ask ZalvoTix to invite you",
                    "Only invited people can make a vault here.") {
                    GhostButton("Open the recovery kit", icon = LpIcons.Restore) { m.openRecover() }
                }
            }
            Start.Unreachable -> {
                // Addresses are listed only when more than one was tried. With a single address,
                // the message stays generic.
                StatusCard(Tone.WARN, "Can't reach the server",
                    if (m.triedAddresses.size > 1)
                        "Tried ${m.triedAddresses.joinToString(", ")}. Check the address and that it is on."
                    else "Check the address and that it is on.") {
                    PrimaryButton("Try again", { m.retry() })
                }
            }
        }
    }
}
