package org.zalvotix.admin.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ServerOrder

/**
 * Drag handle for a row of [ReorderColumn]: a row applies this modifier to its grip. Outside a
 * [ReorderColumn] it is a plain, inert [androidx.compose.ui.Modifier].
 */
val LocalReorderGrip = androidx.compose.runtime.compositionLocalOf<androidx.compose.ui.Modifier> {
    androidx.compose.ui.Modifier
}

/**
 * A vertical list whose rows can be reordered by dragging.
 *
 * A row can be picked up in two ways: by a press-and-hold on the row itself, or at once (no
 * hold-to-activate delay) by dragging the grip a row exposes through [LocalReorderGrip]. Picking up
 * a row gives haptic feedback, and another tick fires each time the drop target changes.
 *
 * While a row is dragged close to the top or bottom edge of [viewport], [scrollBy] is driven every
 * frame, faster the nearer the row is to the edge, and the scrolled distance is added to the drag
 * offset so the row stays under the pointer.
 *
 * State (sizes, drag offset, target) is hoisted here; [ServerOrder] owns the index/offset math.
 */
@androidx.compose.runtime.Composable
fun ReorderColumn(
    ids: List<String>,
    spacing: androidx.compose.ui.unit.Dp,
    onMove: (id: String, target: Int) -> Unit,
    viewport: () -> androidx.compose.ui.geometry.Rect?,
    scrollBy: suspend (Float) -> Float,
    row: @androidx.compose.runtime.Composable (id: String) -> Unit,
) {
    val density = androidx.compose.ui.platform.LocalDensity.current
    val spacingPx = with(density) { spacing.toPx() }
    val edge = with(density) { 72.dp.toPx() }
    val haptic = androidx.compose.ui.platform.LocalHapticFeedback.current

    val heights = androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateMapOf<String, Int>() }
    // This is a plain map, not state, because it is rewritten on every layout pass. It is only
    // read by the scroll loop, so a write never triggers recomposition.
    val bounds = androidx.compose.runtime.remember { HashMap<String, androidx.compose.ui.geometry.Rect>() }
    var dragId by androidx.compose.runtime.remember { androidx.compose.runtime.mutableStateOf<String?>(null) }
    var dy by androidx.compose.runtime.remember { androidx.compose.runtime.mutableFloatStateOf(0f) }
    // The insertion target last haptic-clicked, so a click fires only when the marker CROSSES a line
    // (rather than on every pointer event) — the felt "notches" of a manual mouse reorder.
    val lastTarget = androidx.compose.runtime.remember { androidx.compose.runtime.mutableIntStateOf(-1) }

    // Rows not yet measured count as height 0 in the index and offset math.
    val itemHeights = ids.map { heights[it] ?: 0 }
    val dragged = dragId
    // If the dragged id leaves the list during a drag, this is -1, so there is no target and no
    // rows shift.
    val dragIndex = if (dragged != null) ids.indexOf(dragged) else -1
    val target = if (dragIndex >= 0) ServerOrder.targetIndex(itemHeights, spacingPx, dragIndex, dy) else -1

    // Click once whenever the drop target moves up/down during a drag.
    androidx.compose.runtime.LaunchedEffect(target) {
        // lastTarget is -1 at the start of each drag, so the first target found gives no click.
        // Only later changes do.
        if (target >= 0 && lastTarget.intValue >= 0 && target != lastTarget.intValue) {
            haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.TextHandleMove)
        }
        lastTarget.intValue = target
    }

    val drop = androidx.compose.runtime.remember(target, ids, onMove) {
        {
            val id = dragId
            // The id and target are read before the state is cleared. Dropping onto the row's own
            // index does not call onMove.
            dragId = null
            dy = 0f
            if (id != null && target >= 0 && target != ids.indexOf(id)) onMove(id, target)
        }
    }
    // The gesture handlers below are keyed only on the row id, so they keep the lambdas they were
    // first given. Reading the drop through this state lets a release use the current target
    // instead of the one from when the handler started.
    val dropNow = androidx.compose.runtime.rememberUpdatedState(drop)

    // Edge auto-scroll, self-driven so the loop keeps running while the row is parked at the very
    // edge and no move events arrive. Reading `viewport()` each frame picks up the post-scroll rect.
    androidx.compose.runtime.LaunchedEffect(dragId) {
        val id = dragId ?: return@LaunchedEffect
        while (true) {
            if (dragId != id) break
            val view = viewport()
            val r = bounds[id]
            if (view != null && r != null) {
                val delta = when {
                    r.top < view.top + edge ->
                        -(((view.top + edge - r.top) / edge).coerceIn(0f, 1f)) * 28f
                    r.bottom > view.bottom - edge ->
                        ((r.bottom - (view.bottom - edge)) / edge).coerceIn(0f, 1f) * 28f
                    else -> 0f
                }
                if (delta != 0f) {
                    // scrollBy returns the distance actually scrolled, and only that amount is
                    // added to the offset. At the end of the list nothing is scrolled, so the row
                    // does not creep away from the pointer.
                    dy += scrollBy(delta)
                }
            }
            kotlinx.coroutines.delay(16L)
        }
    }

    androidx.compose.foundation.layout.Column(
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(spacing),
        horizontalAlignment = androidx.compose.ui.Alignment.Start,
    ) {
        ids.forEachIndexed { i, id ->
            val isDragged = id == dragged
            val natural = if (dragIndex >= 0) ServerOrder.shift(itemHeights, spacingPx, dragIndex, target, i) else 0f
            val anim by androidx.compose.animation.core.animateFloatAsState(
                targetValue = natural,
                animationSpec = if (dragIndex >= 0) androidx.compose.animation.core.tween(170) else androidx.compose.animation.core.snap(),
                label = "slide",
            )
            androidx.compose.foundation.layout.Box(
                modifier = androidx.compose.ui.Modifier
                    .onSizeChanged { heights[id] = it.height }
                    .onGloballyPositioned { bounds[id] = it.boundsInRoot() }
                    .zIndex(if (isDragged) 1f else 0f)
                    .graphicsLayer {
                        // The dragged row follows the raw offset with no tween, so it stays under
                        // the pointer.
                        translationY = if (isDragged) dy else anim
                        if (isDragged) { scaleX = 1.02f; scaleY = 1.02f; shadowElevation = 24f }
                    }
                    .pointerInput(id) {
                        // The whole row is the grip: press-and-hold past the long-press timeout lifts
                        // it, so tap/click (released earlier) and wheel-scroll on the body pass
                        // through untouched to the row's own handlers and the pane's scroll.
                        detectDragGesturesAfterLongPress(
                            onDragStart = { dragId = id; dy = 0f; haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress) },
                            onDragEnd = { dropNow.value() },
                            onDragCancel = { dragId = null; dy = 0f },
                            onDrag = { change, drag -> change.consume(); dy += drag.y },
                        )
                    },
                contentAlignment = androidx.compose.ui.Alignment.TopStart,
            ) {
                // The row's grip gets an immediate drag, without the long-press delay.
                androidx.compose.runtime.CompositionLocalProvider(LocalReorderGrip provides androidx.compose.ui.Modifier.pointerInput(id) {
                    detectDragGestures(
                        onDragStart = { dragId = id; dy = 0f; haptic.performHapticFeedback(androidx.compose.ui.hapticfeedback.HapticFeedbackType.LongPress) },
                        onDragEnd = { dropNow.value() },
                        onDragCancel = { dragId = null; dy = 0f },
                        onDrag = { change, drag -> change.consume(); dy += drag.y },
                    )
                }) {
                    row(id)
                }
            }
        }
    }
}
