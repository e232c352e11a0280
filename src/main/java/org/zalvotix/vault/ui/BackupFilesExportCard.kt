/*
 * Shows the card for exporting an unlocked file that other password managers can read, with a
 * prominent warning that anyone can read it. Its one button only sets the shared warn flag to
 * true. The card writes no file itself, so whatever holds that MutableState decides what happens
 * next.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Card: export to an unlocked file for another password manager. */
internal class BackupFilesExportCard(
    private val warn: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        CardTitle(
            LpIcons.alert,
            "Export for another password manager",
            "A file other password managers can read (Bitwarden format).",
        )
        // Shown as prominent because the file holds every password in readable form.
        Warn(
            "This file is not locked. Anyone who finds it can read every password in it.",
            prominent = true,
        )
        ButtonRow(
            listOf(Btn(
                text = "Export…",
                icon = LpIcons.download,
                style = PillStyle.WARN,
                onClick = { warn.value = true },
            ))
        )
    }
}
