package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.vault.core.Kept

/**
 * The Settings screen's LibreVault Keyring card: where the Keyring is
 * kept, its LibreBackup copy, other devices, keeping it on the servers,
 * what it holds, vaults kept separate, and the password change buttons.
 */
internal class SettingsKeyringSection(private val model: VaultModel) {

    @Composable
    fun ColumnScope.Content() {
        val m = model
        KeyringCardTitle(
            label = "LibreVault Keyring",
            sub = "Only your servers' vault passwords, no server data. One Keyring " +
                "password opens it.",
        )
        Row1(
            icon = LpIcons.lock,
            tone = Lp.cyan,
            title = "On your devices",
            sub = "Locked with your Keyring password",
            isLocked = true,
        )
        // The copy kept on a LibreBackup server: its name, whether a save
        // is still pending, and when it was last updated.
        Row1(
            icon = LpIcons.cloud,
            tone = when {
                // A pending save is checked first, so it shows amber even when no server name is
                // set. The title and sub lines check the name first instead.
                m.backupPending -> Lp.amber
                // With no save pending, a missing server name means no copy exists yet. That case
                // gets cyan, not green.
                m.backupName == null -> Lp.cyan
                else -> Lp.green
            },
            title = if (m.backupName == null) "LibreBackup" else "Copy kept on ${m.backupName}",
            sub = if (m.backupName == null) "None yet. Add one to restore on a new device."
                else if (m.backupPending) "Waiting to save. It goes up by itself. It can't open it"
                else "Updated ${ago(System.currentTimeMillis(), m.backupAt)}. It can't open it",
            isLocked = false,
            onClick = {
                m.backupMessage = null
                m.formLink = ""; m.go(Screen.BackupServer)
            },
            trail = { FwdIcon(Lp.faint) },
            extra = if (m.backupName != null && m.backupPending) {
                { SettingsRetryButton(m).Content() }
            } else null,
        )
        // The count is only shown when there is at least one peer.
        Row1(
            icon = LpIcons.phone,
            tone = Lp.cyan,
            title = "Other devices",
            sub = if (m.peers.isEmpty()) "None yet"
                else "${plural(m.peers.size, "other device")} kept in step",
            isLocked = false,
            onClick = { m.go(Screen.OtherDevices) },
        )
        // Amber only while keeping is switched on and at least one server's copy is DIFFERENT or
        // FAILED. Stale statuses left after switching off, or an empty status map, give cyan.
        Row1(
            icon = LpIcons.server,
            tone = if (m.keepKeyring &&
                m.keptStatus.values.any { it.state == Kept.DIFFERENT || it.state == Kept.FAILED }
            ) Lp.amber else Lp.cyan,
            title = "Keep my Keyring on my servers",
            sub = keepLine(m),
            isLocked = false,
            onClick = { m.switchKeepKeyring(!m.keepKeyring) },
            extra = { SettingsKeyringSwitch(m).Content() },
        )
        // What the Keyring holds: only an id per vault, or the older kind
        // that also holds each server's name and address. The extra action
        // shows on the id-only kind when it can go back, and on the older kind.
        Row1(
            icon = LpIcons.key,
            tone = Lp.cyan,
            title = "What the Keyring holds",
            sub = if (m.idOnly)
                "Only an id for each vault. Names and addresses stay on this device"
            else "Names and addresses of your servers too (the older kind)",
            isLocked = false,
            extra = when {
                // The id-only kind gets an action only when it can go back; otherwise it shows no
                // extra at all.
                m.idOnly && m.canGoBack -> { { SettingsGoBackButton(m).Content() } }
                !m.idOnly -> { { SettingsMoveButton(m).Content() } }
                else -> null
            },
        )
        // The note left by the last Keyring move, if any.
        m.moveNote?.let { n ->
            Note(
                text = n,
                icon = LpIcons.check,
                tone = Lp.green,
            )
        }
        // Vaults kept separate from the Keyring.
        m.keyring?.servers?.filter { it.separate }?.forEach { s ->
            Row1(
                icon = LpIcons.shield,
                tone = Lp.amber,
                title = "${s.name} is kept separate",
                sub = "Its own password, typed each time",
            )
        }
        // ChangeAll is reset to its PRE view before going there, so it does not reopen wherever it
        // was last left.
        ButtonRow(listOf(
            Btn("Change all passwords", LpIcons.refresh, onClick = {
                m.changeView = ChangeView.PRE
                m.go(Screen.ChangeAll)
            }),
            Btn("Change Keyring password", LpIcons.key,
                onClick = { m.go(Screen.ChangeMain) }),
        ))
    }
}
