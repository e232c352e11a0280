/*
 * Draws one tappable section cell for a card grid. A Row fills its slot and is at least 56dp tall.
 * darkBox styles it according to whether the cell is the open one. It is then clipped to a 14dp
 * rounded shape, so the click ripple stays inside the corners. Its semantics report the selected
 * state with a Tab role, and a tap calls the cell's go callback. Inside, an icon badge, the title
 * and an optional chip sit left to right.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** A section cell: its title and icon, whether it is the open one, its optional chip and where a tap goes. */
internal class Cell(val title: String, val icon: ImageVector, val on: Boolean, val chip: Pair<String, Color>?, val go: () -> Unit)

/** One section cell of the card grid, selectable like a tab. */
internal val SectionCardCellContent: @Composable (Cell) -> Unit = { cell ->
    val shape = RoundedCornerShape(14.dp)
    Row(
        modifier = Modifier.fillMaxSize().heightIn(min = 56.dp)
            .darkBox(cell.on, shape)
            .clip(shape)
            .semantics { selected = cell.on }
            .clickable(role = Role.Tab, onClick = cell.go)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The open cell tints its 32dp badge with Lp.accent, and every other cell uses Lp.cyan, so
        // the two can be told apart at a glance.
        IconBadge(cell.icon, if (cell.on) Lp.accent else Lp.cyan, 32.dp)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the title all the width left beside the badge and chip. The single-line
        // ellipsis stops a long title from making the row taller or pushing the chip out.
        Text(cell.title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyMedium.copy(color = Lp.strong, fontWeight = FontWeight.SemiBold), maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The 6dp spacer is added only together with the chip, so a cell without a chip has no
        // trailing gap.
        cell.chip?.let { (text, color) -> Spacer(Modifier.width(6.dp)); Tag(text, color) }
    }
}
