package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Two-segment toggle between chips and tiles. onModeChange gets true for tiles and false for
 * chips, and fires even when the selected segment is tapped.
 */
@Composable
private fun ViewSwitch(
	isTiles: Boolean,
	showLabels: Boolean,
	onModeChange: (Boolean) -> Unit,
) {
	val shape = RoundedCornerShape(12.dp)
	// Clip comes before background so the dim fill follows the 12dp corners. The trailing 2dp
	// padding keeps the segments inside the border.
	Row(
		Modifier
			.padding(start = 6.dp)
			.height(40.dp)
			.clip(shape)
			.background(Look.palette.dim)
			.border(1.dp, Lp.cardBorder, shape)
			.padding(2.dp),
	) {
		listOf(false /* chips */, true /* tiles */).forEach { tiles ->
			val selected = isTiles == tiles
			// 10dp corners match the outer 12dp shape minus the 2dp inset.
			val tabShape = RoundedCornerShape(10.dp)
			val label = if (tiles) "Tiles" else "Chips"
			Row(
				Modifier
					.widthIn(min = 44.dp)
					.fillMaxHeight()
					.clip(tabShape)
					.then(if (selected) Modifier
						.background(Skin.primaryBrush, tabShape)
						.border(1.dp, Skin.primaryEdge, tabShape) else Modifier)
					.clickable(
						role = Role.RadioButton,
						onClickLabel = "Show as ${label.lowercase()}",
						onClick = { onModeChange(tiles) },
					)
					.padding(horizontal = if (showLabels) 10.dp else 8.dp),
				verticalAlignment = Alignment.CenterVertically,
				horizontalArrangement = Arrangement.Center,
			) {
				Icon(
					if (tiles) LpIcons.Grid else LpIcons.List,
					"Show as ${label.lowercase()}",
					Modifier.size(18.dp),
					if (selected) Color.White else Lp.cyan,
				)
				// Icon-only segments use 8dp instead of 10dp side padding, and widthIn still keeps
				// each at least 44dp wide.
				if (showLabels) {
					Spacer(Modifier.width(5.dp))
					Text(
						label,
						color = if (selected) Color.White else Lp.cyan,
						maxLines = 1,
						style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.SemiBold),
					)
				}
			}
		}
	}
}
