package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.brand.Brand
import androidx.compose.animation.core.AnimationVector1D

// --- Portal (intro + welcome animation) ------------------------------------------

private val markCache = HashMap<Long, ImageVector>()

// The accent door mark, drawn in code. Cached per accent, since remember {} is
// outside this top-level fun.
fun portalMark(accent: Color): ImageVector = markCache.getOrPut(accent.value.toLong()) {
    // The 64-unit viewport matches the 64 dp size, so path coordinates are in dp.
    ImageVector.Builder("ZalvoTix", 64.dp, 64.dp, 64f, 64f).apply {
        fun path(d: String, width: Float, alpha: Float, fill: Boolean) = addPath(
            pathData = addPathNodes(d),
            fill = if (fill) SolidColor(accent) else null,
            stroke = if (fill) null else SolidColor(accent),
            strokeAlpha = alpha, strokeLineWidth = width,
            strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round,
        )
        path("M12 53V31a20 20 0 0 1 40 0v22", 4f, 1f, false)       // arch
        path("M22 53V33a10 10 0 0 1 20 0v20", 3.2f, 0.7f, false)   // inner arch
        // Filled, with a zero-width stroke, unlike the two stroked arches.
        path("M28.5 53V37a3.5 3.5 0 0 1 7 0v16Z", 0f, 1f, true)    // slit
    }.build()
}
// The LibreBackup mark: a gradient arch outline, a filled sash and a keyhole, drawn as
// a vector.
val backupMark: ImageVector by lazy {
    ImageVector.Builder("LibreBackup", 64.dp, 64.dp, 64f, 64f).apply {
        fun fill(d: String, brush: Brush) = addPath(pathData = addPathNodes(d), fill = brush)
        // The arch outline.
        addPath(
            pathData = addPathNodes("M12 53V31a20 20 0 0 1 40 0v22"),
            stroke = Brush.linearGradient(
                listOf(Color(0xFF5EF0FF), Color(0xFF00D4FF), Color(0xFF0B7FD4)),
                Offset(14f, 8f), Offset(50f, 56f)
            ),
            strokeLineWidth = 4f, strokeLineCap = StrokeCap.Round,
        )
        // The sash.
        fill("M21 53V33a11 11 0 0 1 22 0v20z", Brush.linearGradient(
            listOf(Color(0xFFFFD166), Color(0xFFFF9F1C)),
            Offset(20f, 24f), Offset(44f, 56f)
        ))
        // The keyhole head is a full circle drawn as two half arcs.
        fill("M36.2 37a4.2 4.2 0 1 1 -8.4 0a4.2 4.2 0 1 1 8.4 0z", SolidColor(Color(0xFF0F1A33)))
        // The keyhole stem is a trapezoid widening downwards.
        fill("M29.8 39.5h4.4l1.6 9.5h-7.6z", SolidColor(Color(0xFF0F1A33)))
    }.build()
}

/**
 * A chosen portal style overrides Calm Mode even on slow graphics.
 */
fun portalCalm() = GraphicsSpeed.slow && !Look.portalChosen            // Calm Mode

// In Calm Mode the background is the scheme's calm wash; otherwise a vertical
// bg1 -> bg3 gradient.
private fun Modifier.calmOrPortalBack(): Modifier =
    if (portalCalm()) drawBehind { calmGradient(Look.palette) }
    else background(Brush.verticalGradient(listOf(Look.palette.bg1, Look.palette.bg3)))

// The portal's clock: seconds elapsed while `running`, advanced once per frame.
@Composable
fun portalClock(running: Boolean): Float {
    val t = remember { mutableStateOf(0f) }
    LaunchedEffect(running) {
        if (!running) return@LaunchedEffect
        // Reset whenever the effect restarts, so the gap while paused is never added to `t`, which
        // keeps its value across pauses.
        var last = 0L
        // The first frame only records its timestamp, so time starts counting from the second
        // frame; two frames 16,666,667 ns apart add about 0.0167 s.
        while (true) withFrameNanos { n -> if (last != 0L) t.value += (n - last) / 1_000_000_000f; last = n }
    }
    return t.value
}

// The animated backdrop for the app's portals (launch + welcome). `mix`: when null
// the live shader crossfades in once and stays on for later backdrops; a caller-driven
// mix is used as the shader's alpha instead.
@Composable
fun PortalBackdrop(time: Float, progress: Float, modifier: Modifier = Modifier, mix: Float? = null) {
    val style = Look.portal
    if (!style.show) return
    val spec = portalSpec(Look.palette, style)
    // May be null; the backdrop then shows only the still.
    val shader: PortalShader? = remember { createPortalShader() }
    val fade = remember { Animatable(if (Startup.shaderLive) 1f else 0f) }
    // Wait two frames, then fade the live shader in over the still.
    LaunchedEffect(Unit) {
        // The fade is skipped when the caller drives the mix, when there is no shader, or when an
        // earlier backdrop already faded it in, in which case `fade` started at 1.
        if (mix != null || shader == null || Startup.shaderLive) return@LaunchedEffect
        withFrameNanos { }
        withFrameNanos { }
        fade.animateTo(1f, tween(150))
        // Set only after the fade completes, so later backdrops start with the shader fully on.
        Startup.shaderLive = true
    }
    val live = mix ?: fade.value
    val p = Look.palette
    // Only the "theme" colour mode has a pre-rendered still for the palette.
    val colorsMode = style.colors
    // Keyed on palette id and colour mode, so a palette or mode change reloads the still.
    val still: ImageBitmap? = remember(p.id, colorsMode) { if (colorsMode == "theme") PortalStills.of(p.id) else null }
    Box(modifier.fillMaxSize()) {
        // The pre-rendered still is used only while the door is shut; once progress is above 0 the
        // still is drawn per frame so it follows the opening.
        if (still != null && progress <= 0f) Image(still, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else Canvas(Modifier.fillMaxSize()) { drawPortalStill(spec, time, progress) }
        if (shader != null && live > 0f)
            Canvas(Modifier.fillMaxSize().alpha(live)) { shader.draw(this, spec, time, progress) }
    }
}

// The portal's centre card. As `progress` goes from 0 to 1 it scales up and fades
// out; `appear` scales its alpha.
@Composable
private fun PortalCard(title: String, line: String, progress: Float, appear: Float = 1f) {
    val p = Look.palette
    Column(
        Modifier.widthIn(max = 300.dp).fillMaxWidth(0.82f)
            .graphicsLayer {
                // At progress 1 the card is 2.6 times its size; its alpha reaches 0 at progress
                // 1/1.1, about 0.91, before the zoom ends.
                val zoom = 1f + progress * 1.6f
                scaleX = zoom; scaleY = zoom
                alpha = (1f - progress * 1.1f).coerceIn(0f, 1f) * appear
            }
            .shadow(24.dp, RoundedCornerShape(24.dp), ambientColor = p.accent.copy(0.35f), spotColor = p.accent.copy(0.45f))
            .clip(RoundedCornerShape(24.dp))
            .background(Brush.linearGradient(listOf(p.card3.copy(0.84f), p.card2.copy(0.80f)), Offset(0f, Float.POSITIVE_INFINITY), Offset(Float.POSITIVE_INFINITY, 0f)))
            .border(1.dp, Brush.linearGradient(listOf(p.accent.copy(0.7f), p.accent.copy(0.2f), p.accent.copy(0.45f))), RoundedCornerShape(24.dp))
            .padding(horizontal = 24.dp, vertical = 28.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The door mark in the accent, on a glowing tile.
        Box(
            Modifier
                .size(72.dp)
                .shadow(18.dp, RoundedCornerShape(20.dp), ambientColor = p.accent, spotColor = p.accent)
                .iconBoxFill(p.accent, RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Image(portalMark(p.accent), Brand.name, Modifier.size(46.dp))
        }
        VSpace(18)
        Text(title, color = Lp.strong, fontSize = 24.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center, lineHeight = 30.sp)
        VSpace(6)
        Text(line, color = Lp.ink.copy(0.85f), fontSize = 14.sp, textAlign = TextAlign.Center, lineHeight = 20.sp)
    }
}

// The start screen: the portal card over the live backdrop, or over the calm wash in
// Calm Mode.
@Composable
fun StartScreen(title: String = "Welcome Back", line: String = "Signing in\u2026") {
    if (portalCalm()) {
        Box(Modifier.fillMaxSize().drawBehind { calmGradient(Look.palette) }, contentAlignment = Alignment.Center) {
            PortalCard(title, line, progress = 0f)
        }
        return
    }
    val time = portalClock(running = !reducedMotion())
    // Runs after every successful composition, so LaunchPortal can pick up the latest time.
    SideEffect { Startup.portalTime = time }
    LaunchFrame(progress = 0f, time = time + 0.5f, reduced = reducedMotion(), title = title, line = line)
}

// The launch intro: the portal opens over 1.4 s (260 ms under reduced motion), then
// `done` is called; a tap skips straight to `done`.
@Composable
fun LaunchPortal(title: String, line: String, done: () -> Unit) {
    val reduced = reducedMotion()
    val progress = remember { Animatable(0f) }
    // Advance the portal clock only while the portal is on screen; pause the instant it ends.
    val running = remember { mutableStateOf(true) }
    // Paused under reduced motion, so the backdrop then holds a single time.
    val time = portalClock(running = running.value && !reduced)
    LaunchedEffect(Unit) {
        progress.animateTo(1f, tween(if (reduced) 260 else 1400, easing = LinearEasing))
        // Stop the clock before `done`, so time freezes at the final frame.
        running.value = false
        done()
    }
    // Continues from the time StartScreen last recorded, with the same 0.5 s offset, so the
    // backdrop does not jump when the intro takes over.
    LaunchFrame(progress.value, Startup.portalTime + time + 0.5f, reduced, title, line, onSkip = { running.value = false; done() })
}

@Composable
fun LaunchFrame(progress: Float, time: Float, reduced: Boolean = false, title: String = Brand.name, line: String = "Welcome Back", mix: Float? = null, onSkip: () -> Unit = {}) {
    // The door stays shut until progress 0.55, then opens over the last 0.45 with easing; at
    // progress 0.775 the input to the easing is 0.5. Under reduced motion it never opens.
    val doorProgress = when { reduced -> 0f; else -> FastOutSlowInEasing.transform(((progress - 0.55f) / 0.45f).coerceIn(0f, 1f)) }
    // Fully opaque until progress 0.8, then fades linearly to 0 at 1.0; at 0.9 the alpha is 0.5.
    // Under reduced motion it fades across the whole run.
    val alpha = when { reduced -> 1f - progress; else -> 1f - ((progress - 0.8f) / 0.2f).coerceIn(0f, 1f) }
    // The alpha covers the backdrop and card together; a tap anywhere calls `onSkip`, which does
    // nothing by default.
    Box(Modifier.fillMaxSize().alpha(alpha).calmOrPortalBack().pointerInput(Unit) { detectTapGestures { onSkip() } }, contentAlignment = Alignment.Center) {
        if (!portalCalm()) PortalBackdrop(time, doorProgress, mix = mix)
        PortalCard(title, line, progress = doorProgress)
    }
}

// The welcome screen: tapping "Get started" runs the exit animation, then `onContinue`.
// Pass `time` and `progress` to draw a fixed frame instead of the live clock and
// animation.
@Composable
fun WelcomePortal(onContinue: () -> Unit, time: Float? = null, progress: Float = 0f) {
    val reduced = reducedMotion()
    // 0 = welcome, 1 = the card swallowed by the portal.
    val prog = remember { Animatable(0f) }
    val exit = rememberCoroutineScope()
    // The portal's own clock, stopped under reduced motion or in Calm Mode.
    val t = time ?: portalClock(running = !reduced && !portalCalm())
    // Drive from the live animation, or the supplied frame.
    val u = if (time != null) progress else prog.value
    // The backdrop's own alpha, animated separately from the card.
    val backdropIn = remember { Animatable(1f) }
    Box(Modifier.fillMaxSize().calmOrPortalBack()) {
        // A supplied frame forces the shader fully on, so a fixed frame never shows the fade-in.
        if (!portalCalm()) PortalBackdrop(t, progress = u, Modifier.alpha(backdropIn.value), mix = if (time != null) 1f else null)
        Box(Modifier.align(Alignment.Center)) {
            PortalCard("Welcome to ${Brand.name}", "Your servers, apps and backups in one place.", progress = u)
        }
        PrimaryButton(
            "Get started", LpIcons.arrowRight,
            onClick = {
                exit.launch { runWelcomeAnimation(reduced, prog, backdropIn, onContinue) }
            },
            modifier = Modifier
                .align(Alignment.BottomCenter).padding(24.dp).widthIn(max = 420.dp)
                .alpha((1f - u * 2f).coerceIn(0f, 1f)),
        )
    }
}

/** "Get started": the portal swallows the card, the backdrop fades, then [onContinue]; at once under reduced motion. */
private suspend fun runWelcomeAnimation(
    reduced: Boolean,
    prog: Animatable<Float, AnimationVector1D>,
    backdropIn: Animatable<Float, AnimationVector1D>,
    onContinue: () -> Unit,
) {
    if (!reduced) {
        prog.animateTo(1f, tween(900, easing = FastOutSlowInEasing))
        backdropIn.animateTo(0f, tween(300))
    }
    onContinue()
}
