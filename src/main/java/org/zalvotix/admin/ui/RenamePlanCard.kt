/*
 * Lists a rename plan's changes under a title reading old name → new name, one row per change.
 * Tickable changes get a cyan row with a switch. The others are muted and have no switch.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.RenamePlan

/** The changes a rename plan lays out, each tickable one with its switch. */
class RenamePlanCard(private val plan: RenamePlan) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.list, "What changes", "${plan.oldName} → ${plan.newName}")
        VSpace(10)
        // The switch writes straight into change.ticked, so the choices are kept on the plan's own
        // change objects. An empty changes list leaves only the title.
        plan.changes.forEachIndexed { index, change ->
            ListRowItem(
                changeIcon(change),
                tone = if (change.tickable) Lp.Cyan else Lp.Muted,
                first = index == 0,
                trailing = if (change.tickable) {
                    { LpSwitch(change.ticked, { change.ticked = it }, description = "Include this change") }
                } else null,
            ) {
                Text(change.title, style = MaterialTheme.typography.bodyLarge)
                Text(change.detail, color = Lp.Faint, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
