package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
fun ColumnScope.SRowBody(title: String, danger: Boolean, line: String?) {
    // Title turns red for dangerous rows; the second line shows only when it has text.
    Text(title, style = if (danger) RowTitle.copy(color = Lp.red) else RowTitle)
    // Blank counts as empty here, so a whitespace-only line adds no second Text under the title.
    if (!line.isNullOrBlank()) Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
}
