/*
 * Collects streamed text into a bounded string that Compose observes, and shows it as a scrolling,
 * selectable monospace log. Typed input and close calls are passed on to handler properties that
 * can be replaced; each append updates state, which redraws Content and scrolls to the end.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.platform.TerminalSession

/** A [TerminalSession] that only shows text. [append] normalises line
 *  endings and keeps the last 40,000 characters. */
class LogSession : TerminalSession {
    @Volatile var finished = false

    /**
     * Compose state, so each append redraws Content and restarts its scroll effect.
     */
    private var text by mutableStateOf("")

    override fun typeLine(text: CharArray) { onType(text) }
    override fun typeRaw(bytes: ByteArray) { onRaw(bytes) }
    /**
     * The default handler overwrites the received array with zeros rather than keeping it; assign
     * onType to send typed lines somewhere else.
     */
    var onType: (CharArray) -> Unit = { it.fill(0.toChar()) }
    var onRaw: (ByteArray) -> Unit = { it.fill(0.toByte()) }
    override fun close() { onClose() }
    var onClose: () -> Unit = {}

    /** Append incoming text, removing matches of [escape] and normalising
     *  line endings. */
    fun append(chunk: String) {
        // Each "\r\n" is replaced before any lone "\r"; in the other order, each CRLF would become
        // two newlines.
        val cleaned = chunk.replace(escape, "").replace("\r\n", "\n").replace("\r", "\n")
        // For example, 39,990 kept characters plus a 20-character chunk make 40,010, so takeLast
        // drops the oldest 10.
        text = (text + cleaned).takeLast(40_000)   // keep the tail, bounded
    }

    val output: String get() = text

    /** Removed from every appended chunk. */
    private val escape = Regex("")

    @Composable override fun Content(modifier: Modifier, scale: Float) {
        val scroll = rememberScrollState()
        // Keyed on text, so each change restarts the effect and jumps to the bottom.
        LaunchedEffect(text) { scroll.scrollTo(scroll.maxValue) }
        SelectionContainer {
            // Empty output shows a placeholder until the first chunk arrives.
            Text(
                text = text.ifEmpty { "Connecting…" },
                modifier = modifier
                    .fillMaxSize()
                    .background(Color(0xFF0B1020))
                    .verticalScroll(scroll)
                    .padding(12.dp),
                color = Color(0xFFD7DEEA),
                fontFamily = FontFamily.Monospace,
                fontSize = (12f * scale).sp,
                lineHeight = (16f * scale).sp,
            )
        }
    }
}
