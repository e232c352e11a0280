package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Country flag drawn from the vector in [Flags], in a 3:2 box with rounded corners.
 * Draws nothing for a country that [Flags] has no painter for.
 */
@Composable
fun CountryFlag(country: String, modifier: Modifier = Modifier, height: Dp = 14.dp, contentDescription: String? = country) {
    // Returning before any layout means an unknown code takes up no space at all.
    val painter = Flags.painter(country) ?: return
    // The corner radius scales with the flag, e.g. 14.dp height gives about 2.5.dp corners and a
    // 21.dp wide box.
    val shape = RoundedCornerShape(height * 0.18f)
    // Content description so screen readers announce the flag (the country code by default).
    Canvas(
        modifier
            .size(width = height * (3f / 2f), height = height)
            .clip(shape)
            .border(0.75.dp, Color.White.copy(alpha = 0.28f), shape)
            .semantics { if (contentDescription != null) this.contentDescription = contentDescription },
    ) { painter(this) }
}

/** A row of a panel's server countries as flags (with a "Servers in" label by default), [size] dp
 *  high; a null [max] shows every flag. */
@Composable
fun FlagRow(countries: List<String>, modifier: Modifier = Modifier, maxVisible: Int = 7, label: String? = "Servers in",
            size: Int = 11, max: Int? = maxVisible) {
    // Only countries with a painter get a flag or count toward the overflow number.
    val shown = countries.filter { Flags.has(it) }
    // With no drawable flag, nothing shows, not even the label.
    if (shown.isEmpty()) return
    Row(
        modifier.semantics(mergeDescendants = true) {
            val prefix = label?.let { "$it " } ?: ""
            // The spoken text lists every country passed in, including ones hidden by maxVisible
            // or lacking a flag.
            contentDescription = prefix + countries.joinToString(", ")
        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (label != null) {
            Text(label, color = Lp.muted, fontSize = 12.sp, lineHeight = 16.sp)
            Spacer(Modifier.width(6.dp))
        }
        val limit = max ?: shown.size
        shown.take(limit).forEach {
            CountryFlag(it, height = size.dp)
            Spacer(Modifier.width(4.dp))
        }
        // For example, 10 flagged countries with maxVisible 7 show seven flags and "+3".
        if (shown.size > limit) Text("+${shown.size - limit}", color = Lp.muted, fontSize = 12.sp, lineHeight = 16.sp)
    }
}
