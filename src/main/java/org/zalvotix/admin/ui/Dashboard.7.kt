package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// Handle de drag d'un bloc : la poignée, ses boutons monter/descendre en
// mode édition, et le geste de drag qui signale la cible de dépôt.
@Composable
private fun DragHandle(
    block: DashBlock, editing: Boolean, wide: Boolean,
    drag: DashDrag, modifier: Modifier, onMoveUp: () -> Unit,
    onMoveDown: () -> Unit, onDrop: (String, Boolean) -> Unit,
) {
    var rootOffset by remember { mutableStateOf(Offset.Zero) }  // ancre des `pointer` (position du handle dans la racine)
    // le geste vit une session longue (tout le drag) : le lambda de survol
    // ne doit pas être la version capturée au premier appui.
    val latestOnDrop by rememberUpdatedState(onDrop)
    Column(
        modifier = modifier
            .fillMaxHeight()
            .width(if (editing) 48.dp else 22.dp)
            .onGloballyPositioned { rootOffset = it.positionInRoot() }
            .pointerInput(block.key) {
                // The finally clears the drag only if this block still owns it, so a gesture
                // ending here never wipes out a drag another block has since started.
                try {
                // drag.pointer stays in root coordinates: it starts at rootOffset plus the local
                // touch offset, then each delta is added. drag.rects must use root coordinates too
                // for the contains test.
                detectDragGestures(
                    onDragStart = { off ->
                        drag.active = block.key
                        drag.pointer = rootOffset + off
                    },
                    onDragEnd = { drag.active = null },
                    onDragCancel = { drag.active = null },
                    onDrag = { change, dragAmount ->
                        change.consume()
                        drag.pointer = drag.pointer + dragAmount
                        val mine = drag.rects[block.key]
                        val over = drag.rects.entries.firstOrNull {
                            // The dragged block's own rect is skipped. If rects overlap, the first
                            // entry in map order wins.
                            it.key != block.key && it.value.contains(drag.pointer)
                        }
                        if (over != null && mine != null) {
                            // A pointer exactly on the centre counts as above.
                            val below = drag.pointer.y > over.value.center.y
                            // on ne signale le dépôt que s'il déplace vraiment
                            // le bloc : autre colonne (mode large), ou côté du
                            // survol dans le sens de la cible.
                            if ((wide && over.value.left != mine.left) ||
                                (over.value.top > mine.top) == below
                            ) {
                                // Example: mine.top 100, over.top 300, centre y 340. At y 350,
                                // below is true and matches the downward target, so it fires. At y
                                // 320 it does not. This runs on every drag event while the test
                                // holds, so onDrop may get the same target many times.
                                latestOnDrop(over.key, below)
                            }
                        }
                    },
                )
                } finally {
                    // geste terminé ou interrompu : la carte n'est plus active.
                    if (drag.active == block.key) drag.active = null
                }
            },
        verticalArrangement = if (editing) Arrangement.SpaceBetween
            else Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (editing) {
            // The 32 dp clickable with 5 dp inner padding leaves a 22 dp glyph inside a larger
            // touch area.
            Icon(
                LpIcons.chevronUp,
                contentDescription = "Move ${block.title} up",
                tint = Lp.cyan,
                modifier = Modifier
                    .padding(top = 6.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onMoveUp)
                    .padding(5.dp),
            )
        }
        Icon(
            LpIcons.grip,
            contentDescription = "Drag ${block.title}",
            tint = if (editing) Lp.cyan else Lp.faint,
            modifier = Modifier.size(if (editing) 28.dp else 18.dp),
        )
        if (editing) {
            Icon(
                LpIcons.chevronDown,
                contentDescription = "Move ${block.title} down",
                tint = Lp.cyan,
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .size(32.dp)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onMoveDown)
                    .padding(5.dp),
            )
        }
    }
}
