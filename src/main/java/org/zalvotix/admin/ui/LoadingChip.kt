/*
 * Draws a small accent-tinted pill for inline loading: an 11dp spinner, then one line of label
 * text, which defaults to "Loading…".
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Small cyan pill with a loading dot followed by a label. */
@Composable fun LoadingChip(s: String = "Loading…") {
    Row(Modifier.height(chipHeight).chipFill(Lp.cyan).padding(horizontal = 9.dp), verticalAlignment = Alignment.CenterVertically) {
        // The spinner is drawn at 11dp instead of LoadingDot's 16dp default, the size it takes
        // inside the chip.
        LoadingDot(size = 11.dp)
        Spacer(Modifier.width(6.dp))
        OneLine(s, chipText(12.sp), Lp.cyan, Modifier.chipLift())
    }
}
