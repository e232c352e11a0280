package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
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

/** The key with its groups set apart, for reading aloud or copying by hand. */
internal fun spaceOutWords(key: String): String =
    key.trim().split('-', ' ').filter { it.isNotEmpty() }.joinToString("  ")

/** One line of monospace text, centred in its box. */
@Composable
internal fun MonoLine(text: String) {
    Text(
        text,
        Modifier.fillMaxWidth(),
        color = Lp.strong,
        fontFamily = FontFamily.Monospace,
        fontWeight = FontWeight.SemiBold,
        textAlign = TextAlign.Center,
    )
}
