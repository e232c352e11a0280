/*
 * Defines one column-scoped card title that shows a cloud icon with a fixed title and explanatory
 * subtitle.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

internal val hostingNotKnownTitle: @Composable ColumnScope.() -> Unit = {
    CardTitle(
        icon = LpIcons.cloud, title = "Not known yet",
        subtitle = "It is found from the server's public address, or by linking the company",
    )
}
