package org.zalvotix.vault.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows [size]-character groups of the typed text, split by [sep]. Display only — the form keeps
 * the raw value. [mapping] keeps the cursor in place across the inserted separators.
 */
class GroupedText(private val size: Int, private val sep: Char = ' ') : VisualTransformation {

    /**
     * Each new text is rebuilt from the raw text, so the separators are never part of what the
     * form holds.
     */
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = StringBuilder()
        // There is no separator before the first character or after the last, so a full final
        // group adds no trailing separator: with groups of 4, "12345678" shows as "1234 5678".
        raw.forEachIndexed { i, c ->
            if (i > 0 && i % size == 0) out.append(sep)
            out.append(c)
        }
        val shown = out.toString()
        return TransformedText(AnnotatedString(shown), mapping(raw.length, shown.length))
    }

    // A cursor position in the raw text maps to that position plus one per group-boundary crossed;
    // going back, a character past boundary N sits on the string with N separators already in it.
    fun mapping(rawLen: Int, shownLen: Int): OffsetMapping = object : OffsetMapping {
        // With groups of 4, raw offset 5 maps to 5 + 4/4 = 6, just after "1234 5". Offset 4 stays
        // at 4, before the separator.
        override fun originalToTransformed(offset: Int): Int =
            (offset + if (offset > 0) (offset - 1) / size else 0).coerceIn(0, shownLen)

        // In "1234 5678", shown offset 6 maps to 6 - 6/5 = 5 raw characters, and offset 5 (just
        // past the separator) maps to 4.
        override fun transformedToOriginal(offset: Int): Int =
            (offset - offset / (size + 1)).coerceIn(0, rawLen)
    }

    /**
     * Instances with the same size and separator are equal, so a new one built with the same
     * settings matches the last.
     */
    override fun equals(other: Any?): Boolean =
        other is GroupedText && other.size == size && other.sep == sep

    override fun hashCode(): Int = 31 * size + sep.code
}
