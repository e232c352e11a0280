/*
 * Small layout helpers shared across the screens: a fixed vertical gap, a row of chips that wraps
 * onto further lines, and a round tap target that centres an icon.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** A vertical gap of [height] dp. */
@Composable
fun VSpace(height: Int) {
    // Takes a plain Int and converts it to dp, so VSpace(8) leaves an 8 dp gap.
    Spacer(Modifier.height(height.dp))
}

/** Chips that wrap onto more lines when they don't fit. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipRow(content: @Composable FlowRowScope.() -> Unit) {
    // The same 6 dp gap is used across and down, so wrapped lines sit as far apart as neighbouring
    // chips.
    FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** An icon-sized tap target (48 dp by default, as touch needs) around [content]. */
@Composable
fun TouchIconButton(onClick: () -> Unit, size: Dp = 48.dp, content: @Composable () -> Unit) {
    // Clipping comes before clickable, so the press ripple is drawn as a circle and not as a
    // square.
    Box(
        Modifier.size(size).clip(CircleShape).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { content() }
}
