/*
 * Draws the Settings Backups card from the shared VaultModel. A row that opens Screen.Copies, and
 * a recovery key row whose colour, subtitle and chip all follow model.hasRecovery.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip

/**
 * The Settings screen's Backups card: the backup files row and the
 * recovery key row with its done / to-do chip.
 */
internal class SettingsBackupsSection(private val model: VaultModel) {

    @Composable
    fun ColumnScope.Content() {
        val m = model
        CardTitle(
            icon = LpIcons.file,
            label = "Backups",
            sub = "A file you keep, and a key for if you forget your password.",
        )
        // Both messages are set to null before go so the Copies screen does not open with a
        // savedMessage or copiesMessage left from before.
        Row1(
            icon = LpIcons.file,
            tone = Lp.cyan,
            title = "Backup files",
            sub = "Save, open or export your passwords",
            isLocked = true,
            onClick = {
                m.savedMessage = null; m.copiesMessage = null
                m.go(Screen.Copies)
            },
        )
        // With hasRecovery true this row is green with a Done chip and check icon. With it false
        // it is orange with a To do chip and alert icon. The tap calls makeRecoveryKey in both
        // states, so it also makes a new key when one exists.
        Row1(
            icon = LpIcons.key,
            tone = if (m.hasRecovery) Lp.green else Lp.orange,
            title = "Recovery key",
            sub = if (m.hasRecovery)
                "Made. Make a new one if you lost it"
            else "Not made yet",
            isLocked = false,
            onClick = { m.makeRecoveryKey() },
            extra = {
                MetaChip(
                    if (m.hasRecovery) "Done" else "To do",
                    if (m.hasRecovery) LpIcons.check else LpIcons.alert,
                    if (m.hasRecovery) Lp.green else Lp.orange,
                )
            },
        )
    }
}
