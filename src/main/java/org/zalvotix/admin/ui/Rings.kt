package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

private const val HALF = 2

/**
 * The rings backdrop, drawn on a Canvas. Either every ring is queued on a
 * [RingMesh] and drawn in one call, or each ring path is stroked on a canvas
 * measured at half size and stretched back 2x, which softens the result.
 */
@Composable
fun RingsLayer(kind: RingKind, mode: String, modifier: Modifier = Modifier) {
    if (mode == "none") return

    // Shapes depend only on the ring kind — build the paths once, reuse every frame.
    val shapes = remember(kind) { Array(20) { RingShapes.ring(it, kind) } }

    val animated = mode == "animated" && !reducedMotion() && !systemReducedMotion() && AppVisibility.visible

    // Phase and time only advance while animated. With a frame interval above
    // 30 ms the loop sleeps between frames; otherwise frames closer together
    // than 90% of the interval are skipped.
    val frame = remember { mutableFloatStateOf(0.37f) }
    val clock = remember { mutableFloatStateOf(0f) }
    // Keyed on animated, so the loop is cancelled whenever animation turns off.
    LaunchedEffect(animated) {
        if (!animated) return@LaunchedEffect
        // With maxFps 60 the interval is 16 ms, which is not throttled, and frames under 14.4 ms
        // apart are skipped. With 20 it is 50 ms and throttled. With 0 or less every frame
        // advances.
        val interval = if (Backdrop.maxFps > 0) 1000L / Backdrop.maxFps else 0L
        val throttle = interval > 30L
        var last = 0L
        while (true) {
            if (throttle) delay(interval)
            withFrameNanos { nanos ->
                if (last == 0L) last = nanos
                else if (throttle || nanos - last >= interval * 900_000L) {
                    // dt is capped at 0.25 s so a long stall moves the rings one small step
                    // instead of jumping.
                    val dt = minOf(0.25f, (nanos - last) / 1_000_000_000f)
                    // Advances 0.1 per second, so a ring takes 10 s to travel its path.
                    frame.floatValue = (frame.floatValue + dt / 10f) % 1f
                    clock.floatValue += dt
                    last = nanos
                }
            }
        }
    }

    val ringColor = Lp.cyan.copy(alpha = if (Look.palette.light) 0.26f else 0.20f)
    val half = Lp.violet.copy(alpha = if (Look.palette.light) 0.22f else 0.18f)

    // Mesh path: every ring is queued on the RingMesh and drawn in one call.
    if (Backdrop.mesh) {
        val mesh = remember(kind) { RingMesh(kind) }
        Canvas(modifier.fillMaxSize().graphicsLayer()) {
            Backdrop.drawn++
            if (kind == RingKind.TUNNEL) meshTunnel(mesh, frame.floatValue, clock.floatValue, ringColor, half)
            else meshPortal(mesh, frame.floatValue, clock.floatValue, ringColor, half)
        }
        return
    }

    Box(
        modifier = modifier.fillMaxSize().layout { measurable, constraints ->
            val w = constraints.maxWidth
            val h = constraints.maxHeight
            // max(1, …) keeps the fixed constraints at least 1 px when the parent offers 0 or 1.
            // An odd width loses a pixel: 1081 gives 540, which shows as 1080.
            val placeable = measurable.measure(Constraints.fixed(max(1, w / HALF), max(1, h / HALF)))
            // The origin must be the top-left corner so the 2x stretch grows right and down to
            // fill w × h.
            layout(w, h) { placeable.placeWithLayer(0, 0) { scaleX = 2f; scaleY = 2f; transformOrigin = TransformOrigin(0f, 0f) } }
        },
    ) {
        Canvas(Modifier.fillMaxSize()) {
            Backdrop.drawn++   // counts canvas draws (see Backdrop)
            if (kind == RingKind.TUNNEL) {
                drawTunnel(shapes, frame.floatValue, clock.floatValue, ringColor, half)
            } else {
                drawPortal(shapes, frame.floatValue, clock.floatValue, ringColor, half)
            }
        }
    }
}

/** Tunnel rings queued on [m]; rings too small to see are queued transparent. */
private fun DrawScope.meshTunnel(m: RingMesh, frame: Float, t: Float, ringColor: Color, half: Color) {
    val w = size.width
    val h = size.height
    val vp = Offset(0.8f * w, 0.2f * h)
    val exit = Offset(0.45f * w, 0.62f * h)
    val reach = max(w, h) * 1.05f
    // Not halved, because the mesh canvas is drawn at full size.
    val stroke = 1.dp.toPx()
    val effect = PathEffect.dashPathEffect(floatArrayOf(10 * stroke, 16 * stroke), 0f)
    val streams = listOf(Offset(0f, h * 0.92f), Offset(w * 0.28f, h * 1.02f), Offset(w * 1.02f, h * 0.90f))
    streams.forEach { e ->
        drawLine(ringColor.copy(alpha = ringColor.alpha * 0.35f), vp, e, stroke, pathEffect = effect)
    }
    m.begin()
    var i = 0
    while (i < 20) {
        // Offsetting each ring by i/20 spaces the rings evenly. The % 1f wraps a ring back to the
        // far end.
        val phase = (i.toFloat() / 20 + frame) % 1f
        // The 1.7 power makes growth speed up near the viewer: phase 0.5 gives 0.5^1.7 × 1.15 ≈
        // 0.35.
        val zT = phase.pow(1.7f) * 1.15f
        val cxR = vp.x + (exit.x - vp.x) * phase
        val cyR = vp.y + (exit.y - vp.y) * phase
        val r = zT * reach * (sin(t * 0.7f + i) * 0.012f + 1f)
        val flat = 0.78f * r * (sin(0.5f * t + i * 1.3f) * 0.01f + 1f)
        // Fades in over the first 0.1 of phase and out over the last 0.25. Phase 0.05 gives 0.5
        // and phase 0.9 gives 0.4.
        val alpha = min(1f, phase / 0.1f) *
            min(1f, (1f - phase) / 0.25f)
        // Rings 0, 6, 12 and 18 use the violet colour and a 1.6x stroke.
        val isHalf = i % 6 == 0
        val col = (if (isHalf) half else ringColor).copy(alpha = (if (isHalf) half else ringColor).alpha * alpha)
        // Tiny rings are queued transparent instead of skipped, so all 20 indices are queued every
        // frame.
        m.ring(i, cxR, cyR, r, flat, if (r < 2f) Color.Transparent else col,
            (if (isHalf) 1.6f else 1f) * stroke * (phase * 0.6f + 0.7f))
        i++
    }
    m.draw(this)
}

/** Portal rings queued on [m]; rings too small to see are queued transparent. */
private fun DrawScope.meshPortal(m: RingMesh, frame: Float, t: Float, ringColor: Color, half: Color) {
    val w = size.width
    val h = size.height
    val reach = max(w, h) * 0.78f
    val stroke = 1.dp.toPx()
    m.begin()
    var i = 0
    while (i < 20) {
        val phase = (i.toFloat() / 20 + frame) % 1f
        // The 0.05 floor keeps a new ring at 5% of reach instead of zero.
        val r = (0.95f * phase + 0.05f) * reach * (sin(0.7f * t + i) * 0.012f + 1f)
        // The centre rises from 0.78h to 0.42h as phase goes from 0 to 1.
        val cyR = h * (0.78f - 0.36f * phase)
        val alpha = min(1f, phase / 0.1f) *
            min(1f, (1f - phase) / 0.3f)
        val isHalf = i % 6 == 0
        val col = (if (isHalf) half else ringColor).copy(alpha = (if (isHalf) half else ringColor).alpha * alpha)
        val cxR = w * 0.5f
        m.ring(i, cxR, cyR, r, r, if (r < 2f) Color.Transparent else col,
            (if (isHalf) 1.6f else 1f) * stroke)
        i++
    }
    m.draw(this)
}

/** Tunnel: rings travel from a top-right vanishing point toward a lower-left
 *  exit, growing as they approach the viewer. */
private fun DrawScope.drawTunnel(shapes: Array<Path>, frame: Float, t: Float, ringColor: Color, half: Color) {
    val w = size.width
    val h = size.height
    val vp = Offset(w * 0.8f, h * 0.2f)   // top-right vanishing point
    val exit = Offset(w * 0.45f, h * 0.62f)  // exit focus, lower-left
    val reach = max(w, h) * 1.05f
    // Halved because this canvas is measured at half size and stretched 2x, so the line still
    // shows about 1dp wide.
    val stroke = 1.dp.toPx() / 2

    // Dashed streams from the vanishing point out past the lower edges.
    run {
        val effect = PathEffect.dashPathEffect(floatArrayOf(10 * stroke, 16 * stroke), 0f)
        val streams = listOf(Offset(0f, h * 0.92f), Offset(w * 0.28f, h * 1.02f), Offset(w * 1.02f, h * 0.90f))
        streams.forEach { e ->
            drawLine(ringColor.copy(alpha = ringColor.alpha * 0.35f), vp, e, stroke, pathEffect = effect)
        }
    }

    shapes.forEachIndexed { i, path ->
        val zT = (i.toFloat() / shapes.size + frame) % 1f                   // 0 = far … 1 = close
        val z = zT.pow(1.7f) * 1.15f
        val ec = Offset(
            vp.x + (exit.x - vp.x) * zT,
            vp.y + (exit.y - vp.y) * zT,
        )
        val wig = sin(t * 0.7f + i)                       // living wobble
        val r = z * reach * (wig * 0.012f + 1f)
        if (r < 2f) return@forEachIndexed
        val cs = sin(0.5f * t + i * 1.3f) * 0.01f + 1f
        val sx = r; val sy = 0.78f * r * cs

        val fi = min(1f, zT / 0.1f)        // fade in near the vanishing point
        val fo = min(1f, (1f - zT) / 0.25f)           // fade out at the viewer
        val alpha = fi * fo
        val isHalf = i % 6 == 0
        val base = if (isHalf) half else ringColor
        val lw = (if (isHalf) 1.6f else 1f) * stroke * (zT * 0.6f + 0.7f)

        withTransform({
            translate(ec.x, ec.y)
            scale(sx, sy, Offset.Zero)
        }) {
            // The scale transform also scales the stroke, so the width is divided by the smaller
            // axis scale to keep the stroke near lw pixels on screen.
            drawPath(path, base.copy(alpha = base.alpha * alpha), style = Stroke(width = lw / min(sx, sy)))
        }
    }
}

/** Portal: rings open from a small centre low on the screen and widen while
 *  rising up the screen. */
private fun DrawScope.drawPortal(shapes: Array<Path>, frame: Float, t: Float, ringColor: Color, half: Color) {
    val w = size.width
    val h = size.height
    val reach = max(w, h) * 0.78f
    val stroke = 1.dp.toPx() / 2
    shapes.forEachIndexed { i, path ->
        val ph = (i.toFloat() / shapes.size + frame) % 1f
        val r = (0.95f * ph + 0.05f) * reach * (sin(0.7f * t + i) * 0.012f + 1f)
        if (r < 2f) return@forEachIndexed
        val ec = Offset(0.5f * w, (0.78f - 0.36f * ph) * h)
        val fi = min(1f, ph / 0.1f)
        val fo = min(1f, (1f - ph) / 0.3f)
        val alpha = fi * fo
        val isHalf = i % 6 == 0
        val base = if (isHalf) half else ringColor
        val lw = (if (isHalf) 1.6f else 1f) * stroke

        withTransform({
            translate(ec.x, ec.y)
            scale(r, r, Offset.Zero)
        }) {
            // Same compensation as the tunnel: lw / r undoes the r-fold scale on the stroke.
            drawPath(path, base.copy(alpha = base.alpha * alpha), style = Stroke(width = lw / r))
        }
    }
}
