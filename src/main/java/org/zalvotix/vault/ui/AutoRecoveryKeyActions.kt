package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Actions for the recovery key: share on a phone, print otherwise, save to a file,
    then confirm that it was saved. */
@Composable
internal fun ColumnScope.AutoRecoveryKeyActions(phone: Boolean, m: VaultModel) {
    // The phone flag chooses between Share and Print; Save is offered in both cases.
    ButtonRow(listOf(
        if (phone) Btn("Share", LpIcons.upload, PillStyle.PRIMARY) { m.shareRecovery() }
        else Btn("Print", LpIcons.file, PillStyle.PRIMARY) { m.printRecovery() },
        Btn("Save", LpIcons.download, PillStyle.PRIMARY) { m.saveRecoveryFile() },
    ))
    // The note appears only while recoveryMessage is non-null, between the save buttons and the
    // confirm button.
    m.recoveryMessage?.let { Note(it, LpIcons.check, Lp.green, false) }
    ButtonRow(listOf(
        Btn("I've saved it", LpIcons.check, PillStyle.POSITIVE) { m.finishRecovery() },
    ))
}
