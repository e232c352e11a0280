/*
 * Renders two recovery rows on the locked screen. One switches the caller's recovering flag on,
 * and the other asks the model to choose a backup file.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** Recovery helpers: recovery code or key, and opening a backup file. */
internal class LockedRecoveryContent(
    private val model: VaultModel,
    private val recovering: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        // The subtitle follows model.passOn. The action clears lockedError before raising
        // recovering, so a stale unlock error does not follow the user into recovery.
        Row1(
            LpIcons.key, Lp.cyan,
            "Forgot your password?",
            if (model.passOn) "Use your recovery code" else "Use your recovery key",
            true,
            { model.lockedError = null; recovering.value = true },
        )
        Row1(
            LpIcons.file, Lp.cyan,
            "Open a backup file",
            "Look inside a .lvault file",
            false, { model.chooseBackupFile() },
        )
    }
}
