/*
 * Renders a "Setting up" card whose body is the process rows of the BackupSetupHub it was built
 * with.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.BackupSetupHub

internal class BackupSetupHubBlock(private val hub: BackupSetupHub) {
    val content: @Composable ColumnScope.() -> Unit = {
        CardTitle(
            LpIcons.CheckCircle,
            "Setting up",
            null
        )
        VSpace(10)
        ProcessRows(hub.rows)
    }
}
