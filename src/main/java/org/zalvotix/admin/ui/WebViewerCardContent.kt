/*
 * Renders the web viewer card body from four constructor values. When failed is set, only the
 * message shows, or an empty line if it is null. Otherwise a fixed download note, a progress bar
 * and a status line show; the downloading flag picks between a measured bar with a percent and an
 * animated bar with "Starting…".
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

// Body of the web viewer card: the error line, or the download explanation with a
// progress bar (determinate while downloading) and the percent.
class WebViewerCardContent(
    private val failed: Boolean,
    private val message: String?,
    private val downloading: Boolean,
    private val percent: Float
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (failed) {
                Text(message ?: "", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            } else {
                Text(
                    "A one-time download of about 120 MB from the official source, kept for next time.",
                    color = Lp.ink, style = MaterialTheme.typography.bodyMedium
                )
                // One shared modifier keeps the 6 dp height and rounded ends the same for both bar
                // variants.
                val track = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(3.dp))
                if (downloading) {
                    // Percent is on a 0–100 scale. It is clamped, then divided to the 0–1 fraction
                    // the indicator takes: 142.5 becomes 1.0, and -3 becomes 0.
                    LinearProgressIndicator(
                        progress = { (percent.coerceIn(0f, 100f)) / 100f },
                        modifier = track,
                        color = Lp.cyan, trackColor = Lp.cyan.copy(alpha = 0.20f)
                    )
                } else {
                    // With no progress lambda, the indicator animates without a measured value.
                    LinearProgressIndicator(
                        modifier = track,
                        color = Lp.cyan, trackColor = Lp.cyan.copy(alpha = 0.20f)
                    )
                }
                // toInt truncates, so 99.9 shows "99%". This text is not clamped like the bar.
                Text(
                    if (downloading) "${percent.toInt()}%" else "Starting…",
                    color = Lp.muted, style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
