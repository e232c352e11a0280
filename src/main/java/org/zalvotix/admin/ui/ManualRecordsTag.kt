package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.WantedRow

/**
 * The status tag of a wanted record row.
 */
@Composable
private fun ManualRecordsTag(row: WantedRow, tint: Color) {
    // The row's status text is shown as is, in the caller's tint.
    Tag(row.status, tint)
}
