package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow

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
