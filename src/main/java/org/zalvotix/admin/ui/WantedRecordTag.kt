/*
 * Shows a row's status text as a tag in the caller's tint.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.app.WantedRow

@Composable
private fun WantedRecordTag(row: WantedRow, tint: Color) {
  Tag(row.status, tint)
}
