/*
 * Offers three ways to keep the recovery key (print, QR image, file), each in its own button row
 * that hands the work to the model. Below them, model.recoveryMessage appears as a green note once
 * it is set. This block only reads that message and never writes it.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** The ways to keep a copy of the recovery key, and the result of the last one. */
@Composable
internal fun ColumnScope.RecoveryKeySaveOptions(model: VaultModel) {
    CardTitle(
        LpIcons.download,
        "Keep a copy",
        "Do at least one, then put it somewhere safe.",
    )
    ButtonRow(listOf(Btn("Print", LpIcons.file, PillStyle.PRIMARY) { model.printRecovery() }))
    ButtonRow(
        listOf(
            Btn("Save as QR image", LpIcons.qr, PillStyle.PRIMARY) {
                model.saveRecoveryQr()
            },
        ),
    )
    ButtonRow(
        listOf(
            Btn("Save as file", LpIcons.download, PillStyle.PRIMARY) {
                model.saveRecoveryFile()
            },
        ),
    )
    // Nothing is shown while recoveryMessage is null.
    model.recoveryMessage?.let { Note(it, LpIcons.check, Lp.green) }
}
