/*
 * Renders the allowed-apps card inside a ColumnScope: a card title, then either one placeholder
 * row when the model's allowedApps list is empty or one EntryBox per app. Each box hands its
 * contents to an AllowedAppEntry built from the same model.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

/** Every app that's been allowed. */
internal class AllowedAppsContent(private val model: VaultModel) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope): Unit {
        val model = model
        CardTitle(
            icon = LpIcons.shield,
            title = "Allowed apps",
            text = "These ask for your servers' passwords and keys, the same as the ZalvoTix app. A new one asks you first.",
        )

        // The placeholder and the loop below cover opposite cases, so the title always has at
        // least one row under it.
        if (model.allowedApps.isEmpty()) {
            Row1(
                LpIcons.check, Lp.green, "None", "Only the ZalvoTix app is allowed", true,
            )
        }

        // Only index 0 is marked first; for three apps the boxes get first = true, false, false.
        model.allowedApps.forEachIndexed { index, app ->
            EntryBox(first = index == 0) { AllowedAppEntry(model, app).emit(this) }
        }
    }
}
