/*
 * Draws the shown string as one Text in Lp.ink, using a monospace family over the bodyLarge style.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily

/** The user being looked at, as one mono line. */
internal class UserSheetShownLine(private val shown: String) {
    @Composable
    operator fun ColumnScope.invoke() {
        // The explicit color and fontFamily take precedence over those in the bodyLarge style.
        Text(
            shown, color = Lp.ink, fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
