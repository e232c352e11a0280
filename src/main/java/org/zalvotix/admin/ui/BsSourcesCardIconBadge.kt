package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The Sources list entry's leading icon: the server icon badge at 36.dp in
 * the entry's state tint.
 */
internal class BsSourcesCardIconBadge(private val tint: Color) {
    @Composable
    fun Content() {
        // The badge always keeps the state tint, even when the entry's Tag turns cyan or faint.
        IconBadge(LpIcons.server, tint, 36.dp)
    }
}
