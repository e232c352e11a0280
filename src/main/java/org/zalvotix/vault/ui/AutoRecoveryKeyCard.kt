package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpIcons

/** The card content: explains the recovery key, shows it and warns that it is shown only once. */
@Composable
internal inline fun ColumnScope.AutoRecoveryKeyCard(key: String) {
    CardTitle(LpIcons.key, "Write it down or print it")
    Note("If you forget your Keyring password, this key gets you back in. Keep it somewhere safe, outside LibreVault.", LpIcons.infoCircle, boxed = true)
    EntryBox(true) {
        // The key is passed through unchanged; AutoRecoveryKeyEntry alone splits it into two
        // lines.
        AutoRecoveryKeyEntry(key)
    }
    // The warning comes after the key box, so it is read once the key is on screen.
    Warn("It is shown only now. Don't keep it in your vault or on this device alone.")
}
