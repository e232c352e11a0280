/*
 * Defines a column-scoped card title with a check icon, a fixed title and a null subtitle.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val backupInstalledTitle: @Composable ColumnScope.() -> Unit = {
    CardTitle(
        icon = LpIcons.checkCircle, title = "The LibreBackup is installed", subtitle = null,
    )
}
