/*
 * Renders the auto-lock card: a title and one clickable entry that shows the current lock delay in
 * words. Tapping the entry sets the caller-owned menu flag to true, which opens an OptionsSheet,
 * and the sheet's close callback sets it back to false. Because the caller holds this state, it
 * also controls whether the sheet is open. Picking an option passes its minutes to
 * model.setAutoLock.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet

/**
 * How long LibreVault stays unlocked before it locks itself.
 */
internal class AutoLockCardContent(
    private val menu: MutableState<Boolean>,
    private val model: VaultModel,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope): Unit {
        val autoLockMenu = menu
        val model = model
        CardTitle(
            icon = LpIcons.clock,
            title = "Lock after",
        )

        EntryBox(first = true, modifier = Modifier.clickable { autoLockMenu.value = true }) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(LpIcons.clock, null, Modifier.size(22.dp), Lp.cyan)
                val autoLockTitle = AutoLock.words(model.autoLockMinutes)
                Text(autoLockTitle, Modifier.weight(1f), Lp.strong)
                Icon(LpIcons.chevronDown, null, tint = Lp.cyan)
            }
            if (autoLockMenu.value) {
                // The current value is added to the fixed CHOICES and duplicates are dropped, so a
                // setting outside the presets still appears as an option. Sorting by
                // AutoLock.order then places it among the presets.
                val choices = (AutoLock.CHOICES + model.autoLockMinutes)
                    .distinct()
                    .sortedBy { AutoLock.order(it) }
                // Only the option equal to the current minutes gets the "Chosen now" subtitle, and
                // the others get none.
                val options = choices.map { minutes ->
                    MenuItem(
                        LpIcons.clock,
                        AutoLock.words(minutes),
                        if (minutes == model.autoLockMinutes) "Chosen now" else null,
                    ) {
                        model.setAutoLock(minutes)
                    }
                }
                OptionsSheet(
                    title = "Lock after",
                    subtitle = "When LibreVault locks by itself",
                    items = options,
                    close = { autoLockMenu.value = false },
                )
            }
        }
    }
}
