package org.zalvotix.admin.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Pure text formatters for input fields:
 * digits only, lowercase without spaces, uppercase without spaces.
 */
object Typing {
    /**
     * The cap applies after filtering, so max counts kept digits only.
     */
    fun digits(max: Int): (String) -> String =
        { v -> v.filter { it.isDigit() }.take(max) }

    /** Strip whitespace, then transform case per-char. Optional cap. */
    fun lowerNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { v -> v.filter { !it.isWhitespace() }.map { it.lowercaseChar() }.joinToString("").take(max) }

    fun upperNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String =
        { v -> v.filter { !it.isWhitespace() }.map { it.uppercaseChar() }.joinToString("").take(max) }

    /**
     * Enforce [format] on [next]:
     * pass text already in canonical form through untouched (a selection-only
     * change keeps its selection); canonicalise only when the raw text differs.
     * Map [next]'s cursor by the formatted length of the text before it, since
     * the formatter may keep fewer or more chars than were typed.
     */
    fun step(before: TextFieldValue, next: TextFieldValue, format: (String) -> String): TextFieldValue {
        if (next.text == before.text) return next   // selection/focus change only — don't touch the cursor
        val txt = format(next.text)
        if (txt == next.text) return next            // already canonical
        val end = next.selection.end.coerceIn(0, next.text.length)
        // New caret is the formatted length of the text before the old caret: digits on "12a34"
        // with the caret after "a" (end 3) gives "12", so caret 2 in "1234". The cap covers
        // formatters whose prefix output is longer than the full result.
        val cursor = format(next.text.substring(0, end)).length.coerceAtMost(txt.length)
        return TextFieldValue(txt, TextRange(cursor))
    }
}
