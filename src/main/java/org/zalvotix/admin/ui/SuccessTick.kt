/*
 * Draws a one-shot success confirmation on a Compose Canvas: a green disc that grows in, a dark
 * checkmark drawn along its path, and a fading ring near the end. One Animatable runs from 0 to 1
 * over SUCCESS_TICK_MS, and each frame maps its value onto three overlapping phases. When motion
 * is reduced, the value starts at 1 and the final frame appears at once. SuccessBox wraps the tick
 * with a title and an optional subtitle on a green chip-filled column.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Duration of the shared success confirmation: a green disc whose checkmark
 * draws on once, not a looping animation.
 */
const val SUCCESS_TICK_MS = 700

@Composable
fun SuccessTick(iconSize: Dp = 64.dp, modifier: Modifier = Modifier) {
    // If either flag is set, the animation is skipped and the tick shows fully drawn.
    val still = reducedMotion || systemReducedMotion()
    // The value is remembered, so its progress survives recomposition.
    val anim = remember { Animatable(if (still) 1f else 0f) }
    // The effect is keyed on still, so it relaunches only when that flag changes.
    LaunchedEffect(still) {
        if (!still) {
            anim.animateTo(
                1f,
                animationSpec = tween(
                    durationMillis = SUCCESS_TICK_MS,
                    easing = CubicBezierEasing(0.2f, 0.8f, 0.3f, 1f),
                ),
            )
        }
    }

    val green = Lp.green
    // The "Saved" description is exposed for the whole animation, not only at its end.
    Canvas(modifier = modifier.size(iconSize).semantics { contentDescription = "Saved" }) {
        // t in 0..1 drives the phases: fill over 0–0.40, checkmark over 0.30–1, ring over 0.45–1.
        val t = anim.value
        val r = size.minDimension / 2f
        val c = center

        // A single expanding ring fading at the tail end of the draw — not a loop.
        val ringT = ((t - 0.45f) / 0.55f).coerceIn(0f, 1f)
        // The ring is drawn only strictly inside its phase. For example, t=0.725 gives ringT=0.5,
        // alpha 0.175 and radius 1.05r. It is never drawn when motion is reduced.
        if (!still && ringT > 0f && ringT < 1f) {
            drawCircle(
                color = green.copy(alpha = (1f - ringT) * 0.35f),
                radius = r * (0.9f + ringT * 0.30f),
                center = c,
            )
        }

        // The fill grows in as the tick starts drawing, up to ~1.08 before settling at 1.
        val fillT = (t / 0.40f).coerceIn(0f, 1f)
        // At t=0.2, fillT is 0.5 and the scale is 0.54. Just before t=0.4 the scale nears 1.08,
        // then snaps to 1 for the rest.
        val fillScale = if (fillT < 1f) fillT * 1.08f else 1f
        drawCircle(green, radius = 0.9f * r * fillScale, center = c)

        // The checkmark draws ON from its short tail to its long tip.
        val drawT = ((t - 0.30f) / 0.70f).coerceIn(0f, 1f)
        // At t=0.65, drawT is 0.5, so half of the path length is drawn, starting from the short
        // left tail.
        if (drawT > 0f) {
            val tick = Path().apply {
                moveTo(c.x - r * 0.38f, c.y + r * 0.02f)
                lineTo(c.x - r * 0.10f, c.y + r * 0.30f)
                lineTo(c.x + r * 0.40f, c.y - r * 0.28f)
            }
            // The path is measured open, so its length covers only the two strokes and no closing
            // edge.
            val pm = PathMeasure().apply { setPath(tick, false) }
            val drawn = Path()
            // Passing true starts the segment with a moveTo, so the partial stroke begins at the
            // tail point.
            pm.getSegment(0f, pm.length * drawT, drawn, true)
            drawPath(
                path = drawn,
                color = Color(0xFF06281B),
                style = Stroke(width = r * 0.17f, cap = StrokeCap.Round, join = StrokeJoin.Round),
            )
        }
    }
}

/**
 * The shared success surface: a green chip-filled box with the draw-on tick
 * and a "Success" title (and optional subtitle).
 */
@Composable
fun SuccessBox(subtitle: String?, modifier: Modifier = Modifier) {
    // Title and subtitle colours follow Lp, and the tick is shrunk to 52dp to fit the padded chip.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .chipFill(Lp.green, RoundedCornerShape(14.dp))
            .padding(horizontal = 16.dp, vertical = 18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        SuccessTick(iconSize = 52.dp)
        Spacer(Modifier.height(8.dp))
        Text(
            "Success",
            style = MaterialTheme.typography.titleMedium,
            color = Lp.green,
            fontWeight = FontWeight.SemiBold,
        )
        // A null subtitle drops both the spacer and the text, so no empty gap is left.
        if (subtitle != null) {
            Spacer(Modifier.height(4.dp))
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = Lp.ink.copy(alpha = 0.85f),
                textAlign = TextAlign.Center,
            )
        }
    }
}
