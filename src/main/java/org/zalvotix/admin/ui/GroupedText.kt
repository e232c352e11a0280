package org.zalvotix.admin.ui

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

// Shows the text in groups of `size` characters split by `sep`, display only. A cursor offset
// maps between the raw and the grouped text.
class GroupedText(private val size: Int, private val sep: Char = ' ') : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val out = buildString {
            raw.forEachIndexed { i, c ->
                if (i > 0 && i % size == 0) append(sep)
                append(c)
            }
        }
        return TransformedText(AnnotatedString(out), mapping(raw.length, out.length))
    }
    fun mapping(rawLen: Int, outLen: Int): OffsetMapping = object : OffsetMapping {
        override fun originalToTransformed(offset: Int): Int =
            (offset + if (offset > 0) (offset - 1) / size else 0).coerceIn(0, outLen)
        override fun transformedToOriginal(offset: Int): Int =
            (offset - offset / (size + 1)).coerceIn(0, rawLen)
    }
    // Content equality.
    override fun equals(other: Any?): Boolean =
        other is GroupedText && other.size == size && other.sep == sep
    override fun hashCode(): Int = size * 31 + sep.code
}
