package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller

/**
 * These keys count as state blocks, so they stay green even with no mark.
 */
private val STATE_BLOCKS = setOf("resources", "security", "backups")

@Composable
private fun DashBlockCard(controller: Controller, block: DashBlock, editing: Boolean, wide: Boolean, col: Int, drag: DashDrag, modifier: Modifier, onDragStart: () -> Unit, onDragEnd: () -> Unit, onMoveAcross: () -> Unit, onDragDrop: (String, Boolean) -> Unit) {
    val view = dashView(controller, block.key)
    // Priority order: urgent (red) beats any problem (amber). Unmarked blocks outside STATE_BLOCKS
    // get cyan, except an "apps" block titled "Backups" with a green chip. Everything else,
    // including unmarked state blocks, is green.
    val tint = when {
        block.urgent() -> Lp.red
        block.problem() != null -> Lp.amber
        block.mark == StatusLine.Mark.NONE && block.key !in STATE_BLOCKS ->
            if (block.key == "apps" && block.title == "Backups" && block.chips.any { it.tint == Lp.green }) Lp.green else Lp.cyan
        else -> Lp.green
    }
    val shape = RoundedCornerShape(20.dp)
    // The card being dragged is dimmed to 60% opacity.
    val active = drag.active == block.key
    var cardWidthPx by remember { mutableStateOf(0) }
    Box(
        modifier
            .fillMaxWidth()
            .onSizeChanged { cardWidthPx = it.width }
            .onGloballyPositioned { drag.rects[block.key] = it.boundsInRoot() }
            .then(if (active) Modifier.alpha(0.6f) else Modifier),
    ) {
        Column(
            Modifier.fillMaxWidth().glass(Skin.card).padding(start = 22.dp, top = 10.dp, end = 14.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            CompositionLocalProvider(localGapsOwned provides false) {
                Column(
                    Modifier.fillMaxWidth().padding(start = if (editing) 26.dp else 0.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    val opener = block.open
                    // The header opens the block only outside edit mode, so taps while rearranging
                    // never navigate away.
                    val openMod = if (editing || opener == null) Modifier
                    else Modifier.clip(RoundedCornerShape(14.dp)).clickable(onClickLabel = "Open ${block.title}", role = Role.Button) { opener() }
                    Row(
                        Modifier.fillMaxWidth().then(openMod),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        IconBadge(block.icon, tint, 36.dp)
                        Spacer(Modifier.width(12.dp))
                        Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                            OneLine(block.title, MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                            // The summary only stands in when there are no chips, and a blank
                            // summary is never drawn.
                            if (block.chips.isEmpty() && block.summary.isNotBlank()) Text(block.summary, style = MaterialTheme.typography.bodySmall, color = Lp.muted, maxLines = 2, overflow = TextOverflow.Ellipsis)
                            if (block.why != null) Text(block.why, style = MaterialTheme.typography.bodySmall, color = tint, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        }
                        if (editing) {
                            val blocksView = view == "blocks"
                            // The card width is measured in pixels, so the 480dp threshold is
                            // converted to pixels before comparing. Until the first measure,
                            // cardWidthPx is 0 and the switch renders as narrow.
                            val wideCard = cardWidthPx >= LocalDensity.current.run { 480.dp.roundToPx() }
                            ViewSwitch(blocksView, wideCard) { setDashView(controller, block.key, if (it) "blocks" else "chips") }
                        }
                        if (editing) {
                            if (wide) {
                                // With two columns, a card in column 0 offers a move right. Any
                                // other column offers a move left.
                                val goRight = col == 0
                                Icon(
                                    if (goRight) LpIcons.arrowRight else LpIcons.arrowLeft,
                                    contentDescription = "Move ${block.title} to the ${if (goRight) "right" else "left"} column",
                                    tint = Lp.cyan,
                                    modifier = Modifier.size(28.dp).clip(RoundedCornerShape(8.dp)).clickable(role = Role.Button, onClick = onMoveAcross).padding(4.dp),
                                )
                            }
                        } else {
                            Icon(LpIcons.edit, contentDescription = "Edit layout", tint = Lp.faint,
                                modifier = Modifier.size(32.dp).clip(RoundedCornerShape(8.dp)).clickable(onClickLabel = "Edit layout", role = Role.Button) { controller.setDashEditing(controller.selected) }.padding(7.dp))
                            if (block.open != null) {
                                Spacer(Modifier.width(8.dp))
                                Icon(LpIcons.arrowRight, contentDescription = null, tint = Lp.faint, modifier = Modifier.size(18.dp))
                            }
                        }
                    }
                    // Chips are not tappable while editing.
                    val tap: (StatusChip) -> (() -> Unit)? = { if (editing) null else block.tap(it) }
                    // Chips whose target is listed in block.tail are held back from main. Main is
                    // ordered by byChipColour on tint.
                    val main = block.chips.filter { it.target !in block.tail }.byChipColour { it.tint }
                    // Tail follows the order of block.tail ids, not chip order. A repeated id
                    // would show its chips twice.
                    val tail = block.tail.flatMap { id -> block.chips.filter { it.target == id } }
                    @Composable
                    fun show(list: List<StatusChip>) {
                        // An empty list emits nothing, not even the spacer above the tray.
                        if (list.isEmpty()) return
                        if (view == "blocks") {
                            BlockTiles(list, block, tap)
                        } else {
                            // Small gap above the chip tray.
                            Spacer(Modifier.height(4.dp))
                            ChipTray { list.forEach { RowChip(it, tap(it)) } }
                        }
                    }
                    show(main)
                    show(tail)
                    // Extra content is hidden while editing, and its 8dp gap is only added when
                    // extra exists.
                    if (!editing) block.extra?.let { Spacer(Modifier.height(8.dp)); it() }
                }
            }
        }
        // The drag handle sits centred on the card's start edge.
        Box(Modifier.matchParentSize()) {
            DragHandle(block, editing, wide, drag, Modifier.align(Alignment.CenterStart), onDragStart, onDragEnd, onDragDrop)
        }
        // Edit mode draws a dashed border around the card.
        if (editing) {
            Box(
                Modifier.matchParentSize().drawBehind {
                    // The dash lengths of 14 on and 10 off are raw pixels, not dp, so the pattern
                    // scales with screen density.
                    drawRoundRect(
                        color = Lp.cyan.copy(alpha = 0.8f),
                        cornerRadius = CornerRadius(20.dp.toPx()),
                        style = Stroke(width = 1.5.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(14f, 10f))),
                    )
                },
            )
        }
    }
}
