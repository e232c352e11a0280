package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.dp

// ── views ───────────────────────────────────────────────────────────────

// Lays out the chips of a block in rows of one to three tiles, depending on the available
// width; each chip is drawn as an invite tile, a quiet row or a fact tile.
@Composable
private fun BlockTiles(chips: List<StatusChip>, block: DashBlock, tap: (StatusChip) -> (() -> Unit)?) {
    val clip = LocalClipboardManager.current
    val c = LocalController.current
    LookBoxWithConstraints(Modifier.fillMaxWidth()) {
        // At 600dp wide there are 2 columns, so 5 chips give rows of 2, 2 and 1. No chips means no
        // rows.
        val cols = when { maxWidth >= 720.dp -> 3; maxWidth >= 520.dp -> 2; else -> 1 }
        Column(Modifier.fillMaxWidth().padding(top = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            chips.chunked(cols).forEach { row ->
                Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    row.forEach { chip ->
                        val onTap = tap(chip)
                        // Equal weight splits the row evenly, and fillMaxHeight with the row's
                        // IntrinsicSize.Min height makes every tile in a row as tall as the
                        // tallest.
                        val mod = Modifier.weight(1f).fillMaxHeight()
                        when {
                            chip.target == ChipTarget.INVITE || chip.target == ChipTarget.ADD_DEVICE ->
                                InviteTile(chip.text, { onTap?.invoke() }, mod, chip.icon ?: LpIcons.userPlus)
                            chip.quiet -> QuietAddRow(chip.text, { onTap?.invoke() }, mod.wrapContentHeight(Alignment.CenterVertically))
                            else -> Box(mod) {
                                FactBox(
                                    icon = chip.icon ?: block.icon,
                                    title = chip.label ?: block.title,
                                    lead = chip.value ?: chip.text,
                                    accent = Lp.Cyan,
                                    onClick = onTap,
                                    action = when {
                                        // A copy action wins over the chevron, so a tappable chip
                                        // with copy shows no chevron.
                                        chip.copy != null -> ({ BlockTileCopy(clip, chip, c) })
                                        onTap != null -> ({ RowChevron() })
                                        else -> null
                                    },
                                    modifier = Modifier.fillMaxSize(),
                                    testTag = "tile:${chip.label ?: chip.text}",
                                    equalHeight = true,
                                    tint = when {
                                        // A rank of 1 or lower keeps the chip's own tint, rank 2
                                        // becomes Ink, and anything higher becomes Muted.
                                        chipRank(chip.tint) <= 1 -> chip.tint
                                        chipRank(chip.tint) == 2 -> Lp.Ink
                                        else -> Lp.Muted
                                    },
                                )
                            }
                        }
                    }
                    // Pads a short last row with the weight of its missing tiles, so those tiles
                    // keep the same width as tiles in full rows. With 3 columns and 1 chip left,
                    // the spacer takes weight 2.
                    if (row.size < cols) Spacer(Modifier.weight((cols - row.size).toFloat()))
                }
            }
        }
    }
}
