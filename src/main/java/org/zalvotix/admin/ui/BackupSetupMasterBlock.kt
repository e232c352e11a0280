/*
 * Shows the master passphrase field for backup setup, with a note on what the passphrase opens.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.install.Installer

internal class BackupSetupMasterBlock(
    private val ins: Installer,
    private val masterDelegate: MutableState<String>
) {
    val content: @Composable ColumnScope.() -> Unit = {
        LpField(
            "Master passphrase",
            masterDelegate.value,
            {
                // Each edit is written both to the field's state, which drives what the field
                // shows, and to the installer's draft under "bsmaster", so after any edit the two
                // hold the same text.
                masterDelegate.value = it
                ins.draft["bsmaster"] = it
            },
            icon = LpIcons.Key
        )
        Text(
            "It opens the LibreBackup's vault of backup passwords, and it " +
                    "is yours: write it down, or keep it in LibreVault. A strong one is suggested.",
            color = Lp.faint,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
