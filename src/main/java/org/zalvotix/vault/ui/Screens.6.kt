package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.PillStyle

/**
 * Says how many vaults in the Keyring belong to servers this device has not joined.
 * Without a link, it also offers a field to type that server's vault address and look it up.
 */
@Composable
private fun NotHereNote(model: VaultModel) {
    // One vault gets singular wording; any other count gets plural.
    Note(
        if (model.notHere == 1)
            "1 more vault in your Keyring is for a server this device has not joined. It appears here by itself once you join that server in the ZalvoTix app."
        else
            model.notHere.toString() + " more vaults in your Keyring are for servers this device has not joined. They appear here by themselves once you join those servers in the ZalvoTix app.",
        LpIcons.server,
        Lp.faint
    )
    if (!model.hasLink) {
        val hostName = remember { mutableStateOf("") }
        LpField(
            "",
            hostName.value,
            {
                hostName.value = it
                // Clearing the message on every keystroke drops the warning from the last lookup
                // as soon as the address is edited.
                model.addressMessage = null
            },
            null,
            false,
            "Or type that server's vault address"
        )
        val msg = model.addressMessage
        if (msg != null) Warn(msg)
        ButtonRow(
            listOf(
                spin(
                    Btn(
                        "Find its vault",
                        LpIcons.arrowRight,
                        PillStyle.OUTLINED,
                        hostName.value.isNotBlank()
                    ) { model.typeAddressForHidden(hostName.value) },
                    model,
                    "Looking…"
                )
            )
        )
    }
}

/**
 * Row for the system autofill setting, followed by one row per installed browser.
 * Both are re-read every 2s so a change made in Settings shows up here on its own.
 */
@Composable
private fun AutofillRow(model: VaultModel) {
    // With no autofill control, or one that is unsupported, neither the setting row nor any
    // browser row is shown.
    val sw = model.platform.autofill ?: return
    if (!sw.supported) return
    // The first value is read at once, so the first frame shows the real state before the polling
    // loop runs.
    var on by remember { mutableStateOf(sw.isOn()) }
    // LaunchedEffect(Unit) starts once when the row enters composition and is cancelled when it
    // leaves, which ends this endless loop.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            on = sw.isOn()
            delay(2_000)
        }
    }
    Row1(
        LpIcons.key,
        if (on) Lp.green else Lp.muted,
        "Fill logins in other apps",
        if (on) "On. Tap a login box in any app or website" else "Off. Tap to choose LibreVault for autofill",
        false,
        { sw.open() }
    ) {
        MetaChip(
            if (on) "On" else "Off",
            if (on) LpIcons.check else LpIcons.x,
            if (on) Lp.green else Lp.muted
        )
    }

    // Installed browsers and whether each one fills from this app, read off the main thread.
    var browsers by remember { mutableStateOf<List<AutofillPrompt.Installed>>(emptyList()) }
    androidx.compose.runtime.LaunchedEffect(Unit) {
        while (true) {
            // The list stays empty until the first scan returns, so browser rows appear a moment
            // after the setting row.
            browsers = withContext(Dispatchers.Default) { scanBrowsers(sw) }
            delay(2_000)
        }
    }
    for (b in browsers) {
        val passkeysIn = b.state == AutofillPrompt.ThirdParty.ON
        Row1(
            LpIcons.globe,
            if (passkeysIn) Lp.green else Lp.cyan,
            "Fill in " + b.name,
            if (passkeysIn) "On" else AutofillPrompt.browserLine(b.name),
            false,
            if (passkeysIn) null else ({ sw.openBrowser() })
        ) {
            MetaChip(
                AutofillPrompt.stateWords(b.state),
                if (passkeysIn) LpIcons.check else LpIcons.globe,
                if (passkeysIn) Lp.green else Lp.cyan
            )
        }
    }
}
