package org.zalvotix.vault.ui

import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

// Reformats a field while the user types, without breaking the cursor: the caret is
// placed after the formatted form of the text that was before it.
object Typing {

    // `next` is the raw TextField value; `format` maps the raw text to the formatted
    // text. An unchanged text, or one the format leaves as is, returns `next` as-is,
    // so non-formatted fields pass through identically.
    fun step(before: TextFieldValue, next: TextFieldValue, format: (String) -> String): TextFieldValue {
        if (next.text == before.text) return next
        val formatted = format(next.text)
        if (formatted == next.text) return next
        val sel = next.selection.end.coerceIn(0, next.text.length)
        // the text before the caret, formatted, gives the new caret position
        val newSel = format(next.text.substring(0, sel)).length.coerceAtMost(formatted.length)
        return TextFieldValue(formatted, TextRange(newSel))
    }

    // Keeps only the digits, at most `max` of them.
    fun digits(max: Int): (String) -> String = { input ->
        input.filter { it.isDigit() }.take(max)
    }

    fun lowerNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String = { input ->
        input.filterNot { it.isWhitespace() }.map { it.lowercaseChar() }.joinToString("").take(max)
    }

    fun upperNoSpaces(max: Int = Int.MAX_VALUE): (String) -> String = { input ->
        input.filterNot { it.isWhitespace() }.map { it.uppercaseChar() }.joinToString("").take(max)
    }
}
