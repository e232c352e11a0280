/*
 * Shows a label and its value as two texts: a faint small label, then a strong larger value.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class FallbackHealthRow(
    private val k: String,
    private val v: String,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(k, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        Text(
            v,
            color = Lp.strong,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
