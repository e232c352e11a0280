package org.zalvotix.admin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Remembers a scroll state and publishes it to [PaneScroll] for `PaneScrollbar`
 * to consume. On dispose it is unpublished again if it is still the current one.
 */
@Composable
fun rememberPaneScroll(): ScrollState {
    val state = rememberScrollState()
    // Runs after every successful composition, so the most recently composed pane is the one
    // [PaneScroll] holds.
    SideEffect { PaneScroll.state = state }
    // The identity check keeps a disposing pane from clearing a state that a newer pane has
    // already published.
    DisposableEffect(state) { onDispose { if (PaneScroll.state === state) PaneScroll.state = null } }
    return state
}

/** Themed scrollbar track — the one shared look for every scrollbar here. Callers supply the
 *  [ScrollbarOf] directly; this owns only geometry + the shared inset color. */
@Composable
private fun Track(content: @Composable BoxScope.() -> Unit) {
    Box(
        Modifier
            .width(ScrollbarWidth)
            .fillMaxHeight()
            .background(Skin.inset, RoundedCornerShape(4.dp)),
    ) { content() }
}

/** Draws the end-edge scrollbar for [state] while its content overflows. Place it OUTSIDE
 *  the screen's scrolling container so it does not scroll along with the content. */
@Composable
fun BoxScope.ScrollbarFor(state: ScrollState) {
    // A zero maxValue means the content fits, so no bar or track is shown.
    if (state.maxValue <= 0) return
    // The padding keeps the track off the container's end and top/bottom edges.
    Box(Modifier.align(Alignment.CenterEnd).padding(horizontal = 2.dp, vertical = 4.dp)) {
        Track { ScrollbarOf(state, Modifier.fillMaxHeight()) }
    }
}

/** Draws the end-edge scrollbar for the scroll published in [PaneScroll], if any, while it overflows. */
@Composable
fun BoxScope.PaneScrollbar() {
    val state = PaneScroll.state ?: return
    if (state.maxValue <= 0) return
    Box(Modifier.align(Alignment.CenterEnd).padding(horizontal = 2.dp, vertical = 4.dp)) {
        Track { ScrollbarOf(state, Modifier.fillMaxHeight()) }
    }
}

/** Wraps a lazy list's [content] and overlays an end-edge scrollbar for [state] while the list can scroll. */
@Composable
fun ScrollbarBox(state: LazyListState, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Box(modifier) {
        content()
        // A lazy list exposes no maxValue, so overflow is judged by whether it can scroll either
        // way.
        if (state.canScrollForward || state.canScrollBackward) {
            Box(Modifier.align(Alignment.CenterEnd).padding(horizontal = 1.dp, vertical = 2.dp)) {
                Track { ScrollbarOf(state, Modifier.fillMaxHeight()) }
            }
        }
    }
}

/**
 * A vertically scrollable [content] region, capped at [height], with a scrollbar
 * shown while the content overflows.
 */
@Composable
fun ScrollBox(height: Dp = 440.dp, content: @Composable ColumnScope.() -> Unit) {
    // Used both for scrolling and to decide whether the gutter and rail are present.
    val state = rememberScrollState()
    // This only caps the height. Shorter content shrinks the box and shows no rail.
    Box(Modifier.heightIn(max = height)) {
        // While overflowing, reserve an end gutter as wide as the bar so the
        // overlaid bar never covers the content.
        Column(
            Modifier
                .verticalScroll(state)
                .padding(end = if (state.maxValue > 0) ScrollbarWidth + 4.dp else 0.dp),
            content = content,
        )
        // Rail shown only while the content overflows. Overlays the padded gutter.
        if (state.maxValue > 0) Box(Modifier.align(Alignment.CenterEnd)) {
            // No padding is used here because the Column's end gutter already leaves room for the
            // bar.
            Track { ScrollbarOf(state, Modifier.fillMaxHeight()) }
        }
    }
}

// --- Scroll-fade: tiny edge gradients that announce "more content off-screen" ---
// Apply to the SCROLLING element (the one carrying the ScrollState or
// LazyListState); the fade deepens as more content lies beyond that edge.

/** Shared edge-gradient draw. [above]/[below] are the px distances to the top /
 *  bottom (or start/end, when [horizontal]) seams of the viewport. The layer
 *  exists for the DstIn blend, which otherwise punches holes through to the
 *  window below. */
private fun Modifier.fadeEdges(
    edge: Dp,
    above: () -> Float,
    below: () -> Float,
    horizontal: Boolean = false,
): Modifier = this
    .graphicsLayer { compositingStrategy = androidx.compose.ui.graphics.CompositingStrategy.Offscreen }
    .drawWithContent {
        // Content is drawn first so the DstIn rects below mask it. Black at alpha 1 keeps a pixel,
        // and lower alpha fades it.
        drawContent()
        if (horizontal) {
            // The band is capped at a third of the width so the two bands never overlap. For
            // example, 24.dp at density 2 is 48px, and a 90px row gets 30px bands.
            val band = edge.toPx().coerceAtMost(size.width / 3f)
            if (band <= 0f) return@drawWithContent
            // This is the fraction of a band hidden past the start edge. For example, 15px
            // scrolled with a 30px band gives 0.5, so the start seam is drawn at alpha 0.5.
            val a = (above() / band).coerceIn(0f, 1f)
            val b = (below() / band).coerceIn(0f, 1f)
            // At zero nothing is hidden at that edge, so no rect is drawn and the content stays
            // fully opaque.
            if (a > 0f) {
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Black.copy(alpha = 1f - a), Color.Black), startX = 0f, endX = band,
                    ),
                    topLeft = Offset.Zero, size = Size(band, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
            if (b > 0f) {
                drawRect(
                    brush = Brush.horizontalGradient(
                        listOf(Color.Black, Color.Black.copy(alpha = 1f - b)),
                        startX = size.width - band, endX = size.width,
                    ),
                    topLeft = Offset(size.width - band, 0f), size = Size(band, size.height),
                    blendMode = BlendMode.DstIn,
                )
            }
            // Returning here keeps the vertical bands from also being drawn over a horizontal row.
            return@drawWithContent
        }
        // The same one-third cap applies on the vertical axis. A 60px viewport with a 56px edge
        // gets 20px bands.
        val band = edge.toPx().coerceAtMost(size.height / 3f)
        if (band <= 0f) return@drawWithContent
        val a = (above() / band).coerceIn(0f, 1f)   // 0 = at top, 1 = at least a band below it
        val b = (below() / band).coerceIn(0f, 1f)   // 0 = at bottom, 1 = at least a band above it
        if (a > 0f) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Black.copy(alpha = 1f - a), Color.Black), startY = 0f, endY = band,
                ),
                topLeft = Offset.Zero, size = Size(size.width, band),
                blendMode = BlendMode.DstIn,
            )
        }
        if (b > 0f) {
            drawRect(
                brush = Brush.verticalGradient(
                    listOf(Color.Black, Color.Black.copy(alpha = 1f - b)),
                    startY = size.height - band, endY = size.height,
                ),
                topLeft = Offset(0f, size.height - band), size = Size(size.width, band),
                blendMode = BlendMode.DstIn,
            )
        }
    }

/** Fades the [state]-scrolled viewport's top/bottom edge while content remains
 *  off-screen in that direction. */
fun Modifier.scrollFade(state: ScrollState, edge: Dp = 28.dp): Modifier =
    fadeEdges(
        edge,
        above = { state.value.toFloat() },
        below = { (state.maxValue - state.value).toFloat() },
    )

/** [scrollFade] for a [androidx.compose.foundation.lazy.LazyListState] list. */
fun Modifier.scrollFade(
    state: androidx.compose.foundation.lazy.LazyListState,
    edge: Dp = 28.dp,
): Modifier =
    fadeEdges(
        edge,
        above = {
            if (state.firstVisibleItemIndex > 0) Float.MAX_VALUE
            else state.firstVisibleItemScrollOffset.toFloat()
        },
        below = {
            if (state.canScrollForward) Float.MAX_VALUE else 0f
        },
    )

/** Start/end edge fade for a horizontally scrollable row. */
fun Modifier.scrollFadeX(state: ScrollState, edge: Dp = 24.dp): Modifier =
    fadeEdges(
        edge,
        above = { state.value.toFloat() },
        below = { (state.maxValue - state.value).toFloat() },
        horizontal = true,
    )
