/*
 * Shows progress while the vault is being made: a title naming the target server, a wide loading
 * line, and any error the model holds.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.LpIcons

private class SealingCard(private val m: VaultModel) {
    @Composable
    fun emit(col: ColumnScope) {
        CardTitle(
            LpIcons.server,
            "Making your vault…",
            "On ${m.formName.ifBlank { VaultModel.hostOf(m.formAddress) }}, with a strong " +
                "password LibreVault keeps for you.",
        )
        LoadingLine("Sealing it and saving it to the server", wide = true)
        // lockedError is copied into a local because a property of another class cannot be
        // smart-cast. When it is null, no warning is drawn.
        val note = m.lockedError
        if (note != null) Warn(note)
    }
}
