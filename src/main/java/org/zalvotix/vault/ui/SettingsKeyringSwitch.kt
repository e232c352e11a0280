/*
 * Shows the Keep my Keyring switch, bound to model.keepKeyring, and passes each toggle to
 * switchKeepKeyring. While the model is busy and keepKeyring is false, a Removing… chip replaces
 * the switch.
 */
package org.zalvotix.vault.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.LoadingChip
import org.zalvotix.admin.ui.LpSwitch

internal class SettingsKeyringSwitch(private val model: VaultModel) {

    @Composable
    fun Content() {
        if (model.busy && !model.keepKeyring) {
            LoadingChip("Removing…")
        } else {
            LpSwitch(
                checked = model.keepKeyring,
                onCheckedChange = { model.switchKeepKeyring(it) },
                label = "Keep my Keyring on my servers",
            )
        }
    }
}
