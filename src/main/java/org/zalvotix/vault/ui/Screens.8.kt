package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.vault.core.Kept

/**
 * Settings for the LibreVault Keyring and this device. With no Keyring open
 * only the closed settings are shown.
 */
@Composable
fun SettingsScreen(m: VaultModel) {
    // Returning before LaunchedEffect means the reloads only run while a Keyring is open.
    if (m.keyring == null) {
        ClosedSettings(m)
        return
    }
    // Keyed on Unit, this runs once each time the open Settings enter composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        m.reloadNever()
        m.platform.browserDoor?.recheck()
    }
    VaultPage(
        "Settings",
        "LibreVault Keyring and this device",
        LpIcons.gear,
        back = { m.closeSettings() },
    ) {
        // The update card goes first while an update is on offer, and last otherwise
        val hasOffer = VaultUpdates.watcher?.offer != null
        if (hasOffer) UpdateSettingsCard()
        VCard { autoLockCard(m) }
        m.platform.autoType?.let { FillOnPcCard(it) }
        m.platform.browserDoor?.let { BrowserDoorCard(it) }
        VCard { softwareStorePane(m) }
        VCard { keepKeyringCard(m) }
        // Keeping the Keyring on your servers is on, but its password is too short
        if (m.keepKeyring && m.keepWeak) {
            StatusCard(
                Tone.WARN,
                "Your Keyring password is too short to keep the Keyring on your servers",
                null,
                LpIcons.key,
            ) {
                postBody("It is not kept there until you are. Make it longer, or seal the Vault with a passkey instead.")
            }
        }
        m.keepMessage?.let { Note(it, LpIcons.check, Lp.green) }
        m.notice?.let { Note(it, LpIcons.check, Lp.green) }
        // hasOffer is read once per composition, so the update card appears exactly once, either
        // first or here.
        if (!hasOffer) UpdateSettingsCard()
        AboutCard()
    }
}

/** What the Keyring keep-status reads as, in one plain line. */
private fun keepLine(m: VaultModel): String {
    if (!m.keepKeyring) return "Off. Nothing is kept on your servers"
    // A server counts only if it keeps this Keyring and has a non-blank serverId, so servers not
    // yet registered never count.
    val kept = m.linkServers.count { m.keepsMine(it) && !it.serverId.isNullOrBlank() }
    val placed = m.keptStatus.values.count { it.state == Kept.PLACED }
    // Order matters: with no such server the status says it waits for one, even when the password
    // is also too short. PLACED copies are only reported once both checks pass.
    return when {
        kept == 0 -> "On. Waits for a server of yours"
        m.keepWeak -> "On. Waiting for a longer Keyring password"
        placed == 0 -> "On. Not kept on a server yet"
        else -> "Locked copy on ${plural(placed, "server")}"
    }
}

/** The sites where the browser list stays hidden. */
@Composable
fun NeverSitesScreen(m: VaultModel) {
    LaunchedEffect(Unit) { m.reloadNever() }
    VaultPage("Sites you said never to", "Where the browser list stays hidden", LpIcons.shield, { m.go(Screen.Settings) }) {
        VCard {
            if (m.never.isEmpty()) {
                Note("Nothing yet. Mark a site from its Where this is used panel, or from the Connect screen on your phone.")
                // Leaves only this card's content, so the page frame still draws around the empty
                // note.
                return@VCard
            }
            Note("LibreVault will leave the phone's browser list alone on these sites. There is no learning to undo, so anything you type there is kept just the same.")
            m.never.forEach { host ->
                DataRow(LpIcons.key, Dr(host)) { m.stopNever(host); LpHaptic.tap() }
            }
        }
    }
}

/** The apps allowed to use LibreVault. */
@Composable
fun AllowedAppsScreen(m: VaultModel) {
    LaunchedEffect(Unit) { m.reloadAllowedApps() }
    VaultPage("Allowed apps", "Apps allowed to use LibreVault", LpIcons.shield, { m.go(Screen.Settings) }) {
        VCard {
            val s = m.autofill
            // Without a working autofill connection the list is not shown at all, even if
            // allowedApps holds entries.
            if (s == null || !s.available()) {
                Note("LibreVault is not connected to Android's autofill right now.")
                return@VCard
            }
                if (m.allowedApps.isEmpty()) {
                    Note("Nothing yet. Approve an app the first time it asks for your login, and it appears here.")
                    return@VCard
                }
                Note("You decide these once, the first time each app asks. To take one out, enter the Vault to unlock, and view the current screen when Android asks: it shows you both at once. Leaving the Vault again takes back what only grants access. The Vault file itself is reached with the Keyring password, so with the Vault open, anything on this phone can read your logins.")
                m.allowedApps.forEach { app ->
                    DataRow(
                        LpIcons.key, Dr(app.label.ifBlank { app.pkg }),
                        // the package is shown unless the app's grant is certain
                        u = if (app.grant == AutofillService.GRANT_CERTAIN) "Remove" else "Remove · ${app.pkg}",
                    ) {
                        // Removal goes by package name, so every entry sharing that package goes
                        // together.
                        m.removeAllowedApp(app.pkg)
                        LpHaptic.tap()
                    }
                }
        }
    }
}
