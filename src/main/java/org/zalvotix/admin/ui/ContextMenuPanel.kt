package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The styled context-menu body: a card panel with hover-highlighted action rows and optional
 * dividers. Sized by its content (`IntrinsicSize.Max` width), at least 200dp wide.
 *
 * @param items ordered list; `null` entries render as a thin divider.
 * @param selectedIndex index of the currently-selected row (persistent highlight), or -1 for
 *   none. Hover still works for every row.
 */
@Composable
fun LpMenuPanel(
    items: List<LpMenuItem?>,
    modifier: Modifier = Modifier,
    selectedIndex: Int = -1,
) {
    // The same shape is shared by shadow, clip and border so their corners match.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier = modifier
            .shadow(6.dp, shape, ambientColor = Color(0x33000000), spotColor = Color(0x66050C20))
            .clip(shape)
            .background(Skin.cardBrush)
            .border(1.dp, Look.palette.accent.copy(alpha = 0.4f), shape)
            .width(IntrinsicSize.Max)
            .widthIn(min = 200.dp)
            .padding(6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        items.forEachIndexed { i, item ->
            if (item == null) {
                // Background comes after padding, so only the 1dp line is coloured; the divider
                // takes 11dp of height in all.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 4.dp, vertical = 5.dp)
                        .height(1.dp)
                        .background(Look.palette.border),
                )
            } else {
                // `i` counts null divider entries too, so `selectedIndex` refers to positions in
                // `items`, dividers included.
                MenuRow(item, selected = i == selectedIndex)
            }
        }
    }
}

/**
 * One 34dp action row. Disabled rows get no click handler and draw at 45% alpha.
 */
@Composable
private fun MenuRow(item: LpMenuItem, selected: Boolean) {
    // Remembered so the hover state survives recomposition instead of resetting each time.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Selection uses the same light accent tint as hover; disabled rows never highlight.
    val highlighted = hovered && item.enabled || selected && item.enabled
    // Hover and click share the same interactionSource, so the hover state can be read back.
    val modifier = Modifier
        .fillMaxWidth()
        .height(34.dp)
        .clip(RoundedCornerShape(8.dp))
        .background(if (highlighted) Look.palette.accent.copy(alpha = 0.18f) else Color.Transparent)
        .hoverable(interaction)
        .then(
            if (item.enabled)
                Modifier.clickable(interactionSource = interaction, indication = null) { item.onClick() }
            else Modifier,
        )
        .padding(horizontal = 10.dp)
        .alpha(if (item.enabled) 1f else 0.45f)

    Row(
        modifier = modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The fixed 18dp slot is kept even when there is no icon, so labels line up across rows
        // with and without icons.
        Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
            // Icons always use the default cyan tint.
            item.icon?.let { Icon(it, contentDescription = null, tint = Lp.cyan, modifier = Modifier.size(16.dp)) }
        }
        Spacer(Modifier.width(10.dp))
        // No wrapping and one line, so the panel's `IntrinsicSize.Max` width is the full label
        // width and the panel grows to fit rather than wrapping.
        Text(item.label, color = Lp.ink, fontSize = 14.sp, softWrap = false, maxLines = 1)
        // Pushes the hint to the right edge; the 24dp minimum keeps a gap between label and hint
        // in the widest row.
        Spacer(Modifier.weight(1f).widthIn(min = 24.dp))
        if (item.hint.isNotEmpty()) {
            Text(item.hint, color = Lp.faint, fontSize = 12.sp, softWrap = false, maxLines = 1)
        }
    }
}
