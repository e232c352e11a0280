package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

// Quand vrai, LpCard rend son contenu à plat, sans panneau de verre ni padding.
val LocalFlatCards: ProvidableCompositionLocal<Boolean> = compositionLocalOf { false }

private fun scheme(p: Palette): ColorScheme {
    // Roles not overridden below keep the Material 3 defaults that match the palette's brightness.
    val base = if (p.light) lightColorScheme() else darkColorScheme()
    return base.copy(
        primary = p.primaryFrom,
        onPrimary = Color.White,
        secondary = p.violet,
        background = p.bg3,
        onBackground = p.ink,
        surfaceVariant = p.surface,
        onSurface = p.ink,
        surface = p.card3,
        onSurfaceVariant = p.muted,
        error = p.red,
        outline = p.border,
    )
}

// Petit bump de hiérarchie (titres légèrement plus marqués).
private fun typeFor(p: Palette): Typography = Typography(
    headlineMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        color = p.ink,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        color = p.ink,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 22.sp,
        color = p.ink,
    ),
    bodyLarge = TextStyle(fontSize = 16.sp, lineHeight = 23.sp, color = p.ink),
    bodyMedium = TextStyle(fontSize = 14.sp, lineHeight = 20.sp, color = p.muted),
    bodySmall = TextStyle(fontSize = 12.sp, lineHeight = 16.sp, color = p.muted),
    labelLarge = TextStyle(fontWeight = FontWeight.SemiBold, fontSize = 15.sp),
)

/**
 * Applies a skin's two fonts onto the existing M3 scale, preserving each
 * style's size/weight/height. A missing title font falls back to the body
 * font; with neither, the scale is returned unchanged.
 *
 * Body font covers body and label roles; the title font covers
 * display/headline/title roles.
 */
fun withSkinFonts(t: Typography, skin: SkinData?): Typography {
    val bodyFamily = skin?.fontBody?.let { SkinAssets.family(it) }
    // Because the title font falls back to the body font, a skin with only a body font still
    // restyles headings. A skin with only a title font leaves body and label roles on the base
    // family.
    val titleFamily = skin?.fontTitle?.let { SkinAssets.family(it) } ?: bodyFamily
    if (bodyFamily == null && titleFamily == null) return t
    return t.copy(
        // Display / headline / title → title font.
        displayLarge = t.displayLarge.withHeadingFont(titleFamily),
        displayMedium = t.displayMedium.withHeadingFont(titleFamily),
        displaySmall = t.displaySmall.withHeadingFont(titleFamily),
        headlineLarge = t.headlineLarge.withHeadingFont(titleFamily),
        headlineMedium = t.headlineMedium.withHeadingFont(titleFamily),
        headlineSmall = t.headlineSmall.withHeadingFont(titleFamily),
        titleLarge = t.titleLarge.withHeadingFont(titleFamily),
        titleMedium = t.titleMedium.withHeadingFont(titleFamily),
        titleSmall = t.titleSmall.withHeadingFont(titleFamily),
        // Body / label → body font.
        bodyLarge = t.bodyLarge.withBodyFont(bodyFamily),
        bodyMedium = t.bodyMedium.withBodyFont(bodyFamily),
        bodySmall = t.bodySmall.withBodyFont(bodyFamily),
        labelLarge = t.labelLarge.withBodyFont(bodyFamily),
        labelMedium = t.labelMedium.withBodyFont(bodyFamily),
        labelSmall = t.labelSmall.withBodyFont(bodyFamily),
    )
}

/**
 * A null family returns the style untouched and keeps any font family it already had.
 */
private fun TextStyle.withBodyFont(family: FontFamily?): TextStyle =
    if (family == null) this else copy(fontFamily = family)

private fun TextStyle.withHeadingFont(family: FontFamily?): TextStyle =
    if (family == null) this else copy(fontFamily = family)

/**
 * The current title font (or the body font when the skin has no title font),
 * for places that style titles directly rather than via the typography scale.
 */
fun skinTitleFont(): FontFamily? =
    BrandSkin.current?.let { (it.fontTitle ?: it.fontBody)?.let(SkinAssets::family) }

@Composable
fun LibreAdminTheme(content: @Composable () -> Unit) {
    // The typography is rebuilt only when the palette or the skin changes. The colour scheme is
    // recomputed on every recomposition.
    val p = Look.palette
    val skin = BrandSkin.current
    MaterialTheme(
        colorScheme = scheme(p),
        typography = remember(p, skin) { withSkinFonts(typeFor(p), skin) },
        content = content,
    )
}

/**
 * Fond atmosphérique : image de backdrop du skin (recadrée en « cover », assombrie
 * selon `backdropDim`) ou, à défaut, le dégradé calme ; par-dessus, la couche de
 * particules [RingsLayer] (`Backdrop.kind` / `Backdrop.mode`), puis le contenu.
 */
@Composable
fun NebulaBackground(modifier: Modifier = Modifier, content: @Composable BoxScope.() -> Unit) {
    val p = Look.palette
    val skin = BrandSkin.current
    // Backdrop image if the skin ships one, else the calm gradient (skin without
    // a backdrop, or no skin installed).
    val bitmap = skin?.backdrop?.let { SkinAssets.image(it) }
    // Non-null only when a skin and its decoded image both exist, so the draw block needs no null
    // checks.
    val bg = if (skin != null && bitmap != null) bitmap to skin.backdropDim else null

    // The draw block reads the origin that the positioning callback last wrote. Writing to this
    // plain array never triggers a redraw by itself.
    val bgModifier = if (bg != null) {
        // Position de la boîte dans la fenêtre, pour situer l'image affichée.
        val originInWindow = remember { floatArrayOf(0f, 0f) }
        modifier.fillMaxSize()
            .background(p.bg3)
            .onGloballyPositionedBackdrop(originInWindow)
            .drawBehind {
                val (image, dim) = bg
                // Object-fit cover, center-crop => no letterboxing, whatever screen size or image ratio.
                val base = maxOf(size.width / image.width, size.height / image.height)
                val drawW = image.width * base
                val drawH = image.height * base
                // Offsets are zero or negative: the overflow is split evenly and falls outside the
                // box. With the numbers above, left = (1080 − 3413) / 2 ≈ −1166.5 and top = 0.
                val left = (size.width - drawW) / 2f
                val top = (size.height - drawH) / 2f
                // Offsets and sizes are truncated by toInt(), so the drawn image can sit up to a
                // pixel off the exact cover fit.
                drawImage(
                    image = image,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(image.width, image.height),
                    dstOffset = IntOffset(left.toInt(), top.toInt()),
                    dstSize = IntSize(drawW.toInt(), drawH.toInt()),
                    filterQuality = FilterQuality.Medium,
                )
                // A dim of zero or less draws no overlay. Otherwise dim is the alpha of the black
                // layer.
                if (dim > 0f) drawRect(Color.Black.copy(alpha = dim))
                // Rectangle de l'image affichée, en coordonnées de fenêtre.
                BackdropPlace.rect = Rect(
                    originInWindow[0] + left, originInWindow[1] + top,
                    originInWindow[0] + left + drawW, originInWindow[1] + top + drawH,
                )
            }
    } else {
        // Sans image de backdrop : dégradé calme.
        modifier.fillMaxSize().drawBehind { calmGradient(p) }
    }

    // Contenu au-dessus des particules.
    Box(modifier = bgModifier, contentAlignment = Alignment.TopStart) {
        // Particules animées, sauf si le skin courant les coupe.
        val liveSkin = BrandSkin.current
        // Particles run when no skin is installed or the skin allows motion. They are composed
        // before the content, so they stay beneath it.
        if (liveSkin == null || liveSkin.backdropMotion) {
            RingsLayer(Backdrop.kind, Backdrop.mode)
        }
        content()
    }
}

// Relève dans `at` la position (x, y) de l'élément dans la fenêtre.
private fun Modifier.onGloballyPositionedBackdrop(at: FloatArray): Modifier =
    onGloballyPositioned {
        // The window position is in pixels, the same unit as the draw-scope offsets it is added
        // to.
        val o = it.positionInWindow()
        at[0] = o.x
        at[1] = o.y
    }

/** Dégradé diagonal calme + trois halos colorés. */
fun DrawScope.calmGradient(p: Palette) {
    val w = size.width
    val h = size.height
    // Angle de 165° (en radians), projeté sur l'écran entier.
    val a = 2.8797932657906435
    val dx = sin(a).toFloat()
    val dy = -cos(a).toFloat()
    // Half the box's projection on the gradient axis, so the 0 and 1 stops land on opposite
    // corners. For a 1000×2000 box: (258.8 + 1931.9) / 2 ≈ 1095.
    val halfSpan = (abs(w * dx) + abs(h * dy)) / 2f
    val c = Offset(w / 2f, h / 2f)
    drawRect(
        Brush.linearGradient(
            0f to p.bg1,
            0.46f to p.bg2,
            1f to p.bg3,
            start = c - Offset(dx * halfSpan, dy * halfSpan),
            end = c + Offset(dx * halfSpan, dy * halfSpan),
        ),
    )
    // Trois halos.
    calmGlow(p.blob1, w * 0.90f, 0f, w * 0.55f, h * 0.42f, 0.62f)
    calmGlow(p.blob2, w * 0.04f, h * 0.62f, w * 0.75f, h * 0.65f, 0.68f)
    calmGlow(p.blob3, w * 0.60f, h, w * 0.60f, h * 0.45f, 0.70f)
}

/** Halo radial ovale, fondu vers le transparent. */
private fun DrawScope.calmGlow(
    c: Color,
    cx: Float,
    cy: Float,
    rx: Float,
    ry: Float,
    stop: Float,
) {
    // Skipping non-positive radii also avoids dividing by zero in ry / rx and building a
    // zero-radius gradient.
    if (rx <= 0f || ry <= 0f) return
    val center = Offset(cx, cy)
    // radialGradient est circulaire ; l'ovale vient d'une échelle verticale du repère.
    withTransform({ scale(scaleX = 1f, scaleY = ry / rx, pivot = center) }) {
        // The square of side 2·rx becomes a 2·rx × 2·ry box after the vertical scale. For rx = 540
        // and ry = 800, the scale is ≈ 1.48, so a 1080 square becomes 1080×1600.
        drawRect(
            Brush.radialGradient(
                0f to c,
                stop to Color.Transparent,
                center = center,
                radius = rx,
            ),
            topLeft = Offset(cx - rx, cy - rx),
            size = Size(rx * 2f, rx * 2f),
        )
    }
}

/**
 * Carte : panneau [glass] à la forme de `Skin.card`, rembourré de 18 dp, dont le
 * contenu s'empile en colonne. Rendue à plat quand [LocalFlatCards] est vrai.
 */
@Composable
fun LpCard(
    modifier: Modifier = Modifier,
    highlight: Boolean = false,
    accentLeft: Boolean = false,
    tinted: Boolean = false,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Screens that mark a card by an accent edge or a tint get the same lit card.
    val lit = highlight || accentLeft || tinted
    // Flat mode drops the glass panel and its padding; only the column remains.
    // Both branches provide LocalGapsOwned = false to the content.
    if (LocalFlatCards.current) {
        androidx.compose.foundation.layout.Column(
            modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { androidx.compose.runtime.CompositionLocalProvider(LocalGapsOwned provides false) { content() } }
        // Returning here skips the glass panel entirely.
        return
    }
    // Padding comes after glass, so the panel covers the 18 dp inset as well as the content.
    Column(
        modifier
            .fillMaxWidth()
            .glass(Skin.card, lit)
            .padding(18.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) { androidx.compose.runtime.CompositionLocalProvider(LocalGapsOwned provides false) { content() } }
}

/** Icône centrée dans un disque rempli par [iconBoxFill], teintée par [chipInk]. */
@Composable
fun IconBadge(
    icon: ImageVector,
    color: Color,
    size: Dp = 44.dp,
) {
    Box(
        Modifier
            .size(size)
            .iconBoxFill(color, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is half the badge size, e.g. 22 dp inside the default 44 dp disc.
        Icon(icon, contentDescription = null, tint = chipInk(color, Look.palette), modifier = Modifier.size(size * 0.5f))
    }
}
