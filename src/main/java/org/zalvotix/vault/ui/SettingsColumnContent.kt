/*
 * Builds the General settings card from the shared VaultModel. It reads the model's current values
 * to word each row's subtitle. Each Row1 tap runs a model action and then model.go to a screen.
 * Some rows reload their list in the model before they navigate, and the never-sites row is drawn
 * only when model.neverSites is non-null.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons

internal class SettingsColumnContent(private val model: VaultModel) {

    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.gear, "General", "How LibreVault behaves on this device.")

        val minutes = model.autoLockMinutes
        // A value of 0 means the vault does not auto-lock. Any other value is worded by
        // AutoLock.words and lowercased so it reads correctly in the middle of the sentence.
        val autoLockSub = if (minutes == 0) {
            "Stays unlocked until restart"
        } else {
            "After ${AutoLock.words(minutes).lowercase()} of no use"
        }
        Row1(
            LpIcons.clock, Lp.cyan,
            "Auto-lock", autoLockSub,
            true,
            onClick = { model.go(Screen.AutoLock) },
        )
        // Setting pinError to null before going to Screen.Pin keeps an earlier error from showing
        // when that screen opens.
        Row1(
            LpIcons.lock, Lp.cyan,
            "Unlock with a PIN", if (model.pinOn) "On" else "Off",
            false,
            onClick = { model.pinError = null; model.go(Screen.Pin) },
        )
        AutofillRow(model)
        // An empty list becomes null, so the subtitle ends after "The ZalvoTix app" with no
        // count of other apps.
        val others = model.allowedApps.size.takeIf { it > 0 }
        val appsSub = "The ZalvoTix app" +
            (others?.let { " and ${plural(it, "other app")}" } ?: "")
        Row1(
            LpIcons.shield, Lp.cyan,
            "Apps allowed to use LibreVault", appsSub,
            false,
            onClick = {
                model.reloadAllowedApps()
                model.go(Screen.AllowedApps)
            },
        )
        // A null neverSites hides this row. When neverSites is non-null but neverList is empty,
        // the row still shows, with the None subtitle.
        if (model.neverSites != null) {
            val neverSub = if (model.neverList.isEmpty()) {
                "None. The browser list shows on every site"
            } else {
                plural(model.neverList.size, "site") + " where the browser list stays hidden"
            }
            Row1(
                LpIcons.shield, Lp.cyan,
                "Sites you said never to", neverSub,
                false,
                onClick = {
                    model.reloadNever()
                    model.go(Screen.NeverSites)
                },
            )
        }
    }
}
