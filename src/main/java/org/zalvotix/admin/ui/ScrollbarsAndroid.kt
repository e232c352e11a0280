/*
 * Draws a thin vertical scrollbar beside a scrolling column or lazy list, and scrolls the content
 * when the bar is touched or dragged anywhere along a widened strip. Each public ScrollbarOf
 * overload turns its state into a position fraction and a thumb-to-track fraction. It also passes
 * a callback that maps a fraction in 0..1 back to a scroll target. TouchScrollbar sizes and places
 * the thumb, converts the finger's y into such a fraction, and calls that callback on the press
 * and on every move until release.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.requiredWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/** Larghezza della barra: tenue a riposo, cyan se trascinata; alta quanto lo scrollabile. */
val ScrollbarWidth = 8.dp

/**
 * The thumb is never shorter than this unless the track itself is shorter.
 */
private val MinThumb = 56.dp

private val Rest = Color(0x669AA8C0)

@Composable
private fun TouchScrollbar(modifier: Modifier, fraction: Float, thumbFraction: Float, onJump: (Float) -> Unit) {
    // Set only by the gesture loop below; it switches the thumb between the resting colour and
    // cyan.
    var dragging by remember { mutableStateOf(false) }
    BoxWithConstraints(modifier.width(ScrollbarWidth).fillMaxHeight()) {
        val trackPx = with(LocalDensity.current) { maxHeight.toPx() }
        // A track with no height draws neither the touch strip nor the thumb.
        if (trackPx <= 0f) return@BoxWithConstraints
        val minPx = with(LocalDensity.current) { MinThumb.toPx() }
        // With a 1000px track and thumbFraction 0.02, 20px is raised to minPx; on a track shorter
        // than minPx the thumb fills the whole track.
        val thumbPx = (thumbFraction * trackPx).coerceIn(minOf(minPx, trackPx), trackPx)
        // The thumb's travel, kept at least 1 so the division in jumpTo stays finite when the
        // thumb fills the track.
        val range = (trackPx - thumbPx).coerceAtLeast(1f)
        val thumbOffset = (fraction.coerceIn(0f, 1f) * range).toInt()
        // The gesture coroutine outlives recompositions, so it reads the latest onJump and thumb
        // geometry without restarting.
        val jump = rememberUpdatedState(onJump)
        val thumbNow = rememberUpdatedState(thumbPx)
        val rangeNow = rememberUpdatedState(range)
        // Tocco/trascino dovunque lungo la barra (area allargata)
        Box(
            Modifier.align(Alignment.CenterEnd).fillMaxHeight().requiredWidth(28.dp)
                .pointerInput(Unit) {
                    // Not keyed on the thumb geometry, so a drag continues when the thumb size
                    // changes.
                    awaitEachGesture {
                        val down = awaitFirstDown(requireUnconsumed = false)
                        dragging = true
                        // Aims the thumb's centre at the finger: track 1000, thumb 200, range 800,
                        // y 500 gives (500 - 100) / 800 = 0.5.
                        fun jumpTo(y: Float) = jump.value(((y - thumbNow.value / 2f) / rangeNow.value).coerceIn(0f, 1f))
                        jumpTo(down.position.y)
                        down.consume()
                        while (true) {
                            val ev = awaitPointerEvent()
                            val c = ev.changes.firstOrNull()
                            // The gesture ends when the event has no change or the pointer is
                            // lifted.
                            if (c == null || !c.pressed) break
                            jumpTo(c.position.y)
                            c.consume()
                        }
                        dragging = false
                    }
                }
        )
        Box(
            Modifier.offset { IntOffset(0, thumbOffset) }
                .fillMaxWidth().height(with(LocalDensity.current) { thumbPx.toDp() })
                .background(if (dragging) Lp.Cyan else Rest, RoundedCornerShape(4.dp))
        )
    }
}

/** Barra di una colonna scrollabile verticale. */
@Composable
fun ScrollbarOf(state: ScrollState, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val max = state.maxValue
    // Content that does not scroll gets no bar.
    if (max <= 0) return
    BoxWithConstraints(modifier) {
        val trackPx = with(LocalDensity.current) { maxHeight.toPx() }
        // Treats max plus the viewport height as the content height: max 2000 with a 1000px track
        // gives a thumb one third of the track.
        TouchScrollbar(
            modifier = Modifier,
            fraction = state.value.toFloat() / max,
            thumbFraction = trackPx / (max + trackPx),
            onJump = { f -> scope.launch { state.scrollTo((f * max).toInt()) } },
        )
    }
}

/** Barra di una LazyColumn: proporzioni stimate da visibili/totali (scroll per indice). */
@Composable
fun ScrollbarOf(state: LazyListState, modifier: Modifier) {
    val scope = rememberCoroutineScope()
    val total = state.layoutInfo.totalItemsCount
    val visible = state.layoutInfo.visibleItemsInfo
    if (total == 0 || visible.isEmpty()) return
    // Mean pixel size of the visible items, used to turn fractions of an item into pixels.
    val avg = visible.sumOf { it.size }.toFloat() / visible.size
    // Kept at least 1 so the fraction below never divides by zero when every item is visible.
    val maxIndex = (total - visible.size).coerceAtLeast(1)
    // First index 10, offset 50 and avg 100 give 10.5, divided by maxIndex.
    val fraction = (state.firstVisibleItemIndex + state.firstVisibleItemScrollOffset / avg.coerceAtLeast(1f)) / maxIndex
    TouchScrollbar(
        modifier = modifier,
        fraction = fraction,
        thumbFraction = visible.size.toFloat() / total,
        onJump = { f ->
            val target = f * maxIndex
            scope.launch {
                // The whole part of the target picks the item; target 10.5 gives item 10.
                val idx = target.toInt().coerceIn(0, total - 1)
                // The leftover part becomes a pixel offset inside that item: 0.5 with avg 100
                // gives 50.
                val off = ((target - target.toInt()) * avg).toInt()
                state.scrollToItem(idx, off)
            }
        },
    )
}
