/*
 * Shows the given text as the sheet's single title line, stretched to the column's full width.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The device link sheet's title line: titleMedium, full width.
 */
internal class DeviceLinkSheetTitle(private val text: String) {
    /**
     * As a ColumnScope extension, it can only be called inside a Column, for example through
     * with(...).
     */
    @Composable
    fun ColumnScope.Content() {
        Text(
            text = text,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
