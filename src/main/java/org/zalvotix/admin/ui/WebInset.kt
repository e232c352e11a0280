package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.unit.dp

/**
 * Where the web arrow sits inside a card: inset from the end and bottom edges.
 */
object WebInset {
    val edges = PaddingValues(end = 10.dp, bottom = 10.dp)
}
