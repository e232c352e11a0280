/*
 * Draws the config string as a single Text in the ink colour at 11 sp; because invoke extends
 * ColumnScope, it can only be called from within a Column's content lambda.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/** A device's config text, shown in small monospace inside its inset panel. */
internal class DeviceConfLine(private val conf: String) {
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            conf,
            style = MaterialTheme.typography.bodySmall.copy(
                color = Lp.ink, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            ),
        )
    }
}
