/*
 * Renders a LogView's raw text as a dark monospace block: it splits the text into lines, cleans
 * each line, rejoins them and keeps only the tail. The remembered lambda stays the same instance
 * across recompositions, but the text itself is rebuilt from logs.raw every time.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.health.LogView
import org.zalvotix.admin.health.Logs

/**
 * Holds no state of its own, and in LogsCard it sits inside a SelectionContainer, so the shown
 * text can be selected.
 */
@Composable
internal fun AppSheetLogText(logs: LogView) {
    // Each line goes through Logs.clean; only the last 6000 characters are shown.
    val clean = remember { { line: String -> Logs.clean(line) } }
    // The cut happens after joining, so newlines count toward the 6000 and the first visible line
    // may be partial. For example, a 6500-character joined text loses its first 500 characters
    // wherever they fall. An empty raw yields an empty string.
    val shown = logs.raw.lineSequence().map(clean).joinToString("\n").takeLast(6000)
    Text(
        shown,
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF0B1020))
            .padding(10.dp),
        color = Color(0xFFD7DEEA),
        fontSize = 11.sp, fontFamily = FontFamily.Monospace, lineHeight = 15.sp,
    )
}
