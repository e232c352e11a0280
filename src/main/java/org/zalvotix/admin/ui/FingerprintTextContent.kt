/*
 * Builds BoxWithConstraints content that shows a hash in a monospace font sized from the box's
 * width, on at most two lines.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

/**
 * Example: 64 characters in a 360dp box give 360 / (64 × 0.61) ≈ 9.2sp; an empty hash counts as
 * length 1, and the color Long is read as packed Color bits.
 */
internal fun FingerprintTextContent(
    hash: String,
    color: Long
): @Composable BoxWithConstraintsScope.() -> Unit = {
        // Scale the monospace font so the whole hash fits the available width, within 8.5..11 sp.
        val fontSize = (maxWidth.value / (hash.length.coerceAtLeast(1) * 0.61f))
            .coerceIn(8.5f, 11f)
        Text(
            text = hash,
            maxLines = 2,
            style = MaterialTheme.typography.bodySmall.copy(
                color = Color(color.toULong()),
                fontSize = fontSize.sp,
                fontFamily = FontFamily.Monospace
            )
        )
}
