package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp

/**
 * The brand's mark, [size] dp square, with a [glow] of that many dp in the accent around it. The
 * art is missing, so the mark is a placeholder: one solid disc in the theme's accent.
 */
@Composable
fun Logo(size: Int, glow: Float = 0f, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size.dp)
            .then(if (glow > 0f) Modifier.shadow(glow.dp, CircleShape, ambientColor = Lp.cyan, spotColor = Lp.cyan) else Modifier)
            .background(Lp.cyan, CircleShape),
    )
}
