/*
 * Shows one row offering to type the vault password instead. Tapping it only sets
 * typeVaultPassword to true on the VaultModel.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

private class PasswordHintButton(private val m: VaultModel) {
    @Composable
    fun emit(col: ColumnScope) {
        Row1(
            LpIcons.key, Lp.faint, "Type its vault password instead",
            "Only if you wrote it down", true, { m.typeVaultPassword = true },
        )
    }
}
