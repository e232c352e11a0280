package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow

/** True when every word, measured on its own, is no wider than [maxWidth]. */
@Composable
private fun wordsFit(text: String, style: TextStyle, maxWidth: Int): Boolean {
    val measurer = rememberTextMeasurer()
    return remember(text, style, maxWidth) {
        // Splitting on spaces and newlines only, so a long unbroken run counts as one word.
        text.split(' ', '\n').all {
            measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= maxWidth
        }
    }
}

/**
 * Wraps at whole words whenever the field is no narrower than the widest word;
 * otherwise one line ending in ….
 */
@Composable
fun WholeWords(
    text: String,
    style: TextStyle,
    color: Color,
    maxLines: Int,
    modifier: Modifier = Modifier
) = BoxWithConstraints(modifier) {
    val soft = wordsFit(text, style, constraints.maxWidth)

    Text(
        text = text,
        style = style,
        color = color,
        softWrap = soft,
        maxLines = if (soft) maxLines else 1,
        overflow = TextOverflow.Ellipsis,
    )
}

/**
 * One line; when the text is wider than the view, its middle is cut out and replaced with ….
 */
@Composable
fun OneLine(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) =
    BoxWithConstraints(modifier) {
        val measurer = rememberTextMeasurer()
        val width = constraints.maxWidth
        val shown = remember(text, width, style) {
            middleCut(text) { measurer.measure(it, style, softWrap = false, maxLines = 1).size.width <= width }
        }
        // Ellipsis still trims the end if even the bare "…" is wider than the view.
        Text(
            text = shown,
            style = style,
            color = color,
            softWrap = false,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }

/**
 * Shows an address whole and selectable on one line in [style] when it fits, otherwise in
 * bodySmall with the same font family. When it fits in neither, it falls back to [OneLine]
 * in bodySmall, cut in the middle with ….
 */
@Composable
fun AddressLine(text: String, style: TextStyle, color: Color, modifier: Modifier = Modifier) =
    BoxWithConstraints(modifier.fillMaxWidth()) {
        val small = MaterialTheme.typography.bodySmall.copy(fontFamily = style.fontFamily)
        val measurer = rememberTextMeasurer()
        val width = constraints.maxWidth

        val fit = remember(text, style, small, width) {
            // The order matters: [style] is tried first, and bodySmall only when [style] is too
            // wide.
            listOf(style, small).firstOrNull {
                measurer.measure(text, it, softWrap = false, maxLines = 1).size.width <= width
            }
        }

        // Only the whole address is selectable; the cut fallback is not.
        if (fit != null) SelectionContainer { Text(text = text, color = color, style = fit) }
        else OneLine(text, small, color)
    }

/**
 * The longest middle cut of [text] that [fits]: as many characters as possible are kept,
 * split between start and end around …, the start getting the odd one.
 */
fun middleCut(text: String, fits: (String) -> Boolean): String {
    // For tails = 5 on "abcdefgh" this gives "abc…gh": the start gets 3, the end 2.
    fun cut(tails: Int) = text.take((tails + 1) / 2) + "…" + text.takeLast(tails / 2)

    if (fits(text)) return text
    var keep = 0                  // kept characters known to fit
    // The whole text already failed, so at most length - 1 characters can be kept.
    var width = text.length - 1   // most kept characters still possible
    while (keep < width) {
        // Rounding up keeps k above keep, so setting keep = k always shrinks the range; rounding
        // down would loop forever once width = keep + 1.
        val k = (keep + width + 1) / 2
        if (fits(cut(k))) keep = k else width = k - 1
    }
    // When nothing fits, keep stays 0 and the bare "…" is returned without being measured.
    return cut(keep)
}
