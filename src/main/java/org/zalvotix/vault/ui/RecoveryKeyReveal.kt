package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LpIcons

/** The recovery key card: the key itself and a warning to keep it safe. */
@Composable
internal fun ColumnScope.RecoveryKeyReveal(key: String) {
    CardTitle(
        LpIcons.key,
        "Your recovery key",
        "If you ever forget your Keyring password, this key opens your Keyring " +
            "and lets you choose a new password.",
    )

    // The key itself, in a boxed panel.
    EntryBox(true) {
        // Only the displayed text is spaced out. The key passed in is not changed here, and
        // nothing else on this card uses it.
        MonoLine(spaceOutWords(key))
    }
    Warn(
        "Keep this somewhere safe, away from this computer. It is " +
            "shown only now. Anyone who has it and your Keyring file " +
            "can open your Keyring.",
    )
}
