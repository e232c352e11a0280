package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/** The artwork a theme dresses its window in: a frame image sliced at its edges. */
data class SkinArt(
    val image: String,            // the frame image
    val slice: Edges,             // where the frame's own corners come from
    // The frame's corner thickness in window dp.
    val width: Edges,
    val fill: Boolean = true,     // background: scale to cover (else tile)
    val text: Color? = null,      // optional chrome text colour
)
