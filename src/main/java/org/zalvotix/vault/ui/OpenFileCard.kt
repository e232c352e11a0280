/*
 * Renders a card that asks for the password of a file already held by the model, then tries to
 * open it with that password. What is shown depends on model.fileKind. With a kind, there is a
 * password field, any file error and the Open button. Without one, only the error appears, if
 * there is one.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillStyle

/** Password for an opened file, then open it. **/
class OpenFileCard(
    private val model: VaultModel,
    private val pw: MutableState<String>,
) : VaultPanel {
    @Composable
    override fun ColumnScope.Content() {
        // With no fileKind the let yields null and orEmpty turns the description into an empty
        // string.
        CardTitle(
            LpIcons.lock,
            "Password for this file",
            description = model.fileKind?.let { kind -> "${kind.words}. Type the password it was saved with: usually your Keyring password." }.orEmpty(),
        )
        if (model.fileKind != null) {
            LpField(
                "",
                value = pw.value,
                onValueChange = { pw.value = it },
                placeholder = "Password for this file",
                secret = true,
            )
            model.fileError?.let { Warn(it) }
            // Open stays disabled while the field is empty; a click passes the typed password to
            // unlockBackupFile.
            ButtonRow(
                listOf(
                    Btn(
                        "Open",
                        LpIcons.unlock,
                        PillStyle.POSITIVE,
                        enabled = pw.value.isNotEmpty(),
                    ) { model.unlockBackupFile(pw.value) }.spin(model, "Opening…"),
                ),
            )
        } else {
            model.fileError?.let { Warn(it, standalone = true) }
        }
    }
}
