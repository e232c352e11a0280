package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.TextUnit
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

/** One look for every screen: shapes, colors and brushes, taken from the running theme's palette. */
object Skin {
    // the running theme's style — the surfaces below follow it by themselves
    val cardBrush: Brush get() = Look.palette.cardBrush

    /**
     * Each getter reads Look.palette on every access, so a theme switch shows without rebuilding
     * Skin.
     */
    val edge: Brush get() = Look.palette.edgeBrush

    val inset: Color get() = Look.palette.inset

    val insetEdge: Color get() = Look.palette.insetEdge

    val field: Color get() = Look.palette.field

    val fieldEdge: Color get() = Look.palette.fieldEdge

    // the filled button for the single call to action on a screen
    val primaryBrush: Brush get() = Look.palette.primaryBrush

    // the filled button's lit edge
    val primaryEdge: Color get() = Look.palette.accent.copy(alpha = 0.55f)

    // the soft aura the button casts
    val glow: Color get() = Look.palette.primaryFrom.copy(alpha = 0.35f)

    // the raised surface of a menu or a selected tile
    val elevated: Color get() = if (Look.palette.light) Color(0xFFF6F4EC) else Color(0xFF1D2740)

    // a field's edge while it has focus
    val fieldFocus: Color get() = if (Look.palette.light) Color(0xFF587D98) else Color(0x459BE7C4)

    // the card's flat fill, for surfaces that can't take a brush
    val cardFill: Color get() = if (Look.palette.light) Color(0xFFFFFFFF) else Color(0xFF141B2E)

    // fixed corner shapes
    val card = RoundedCornerShape(18.dp)
    /**
     * These shapes stay fixed across themes; corners shrink from card 18 to panel 14 to input 12
     * dp.
     */
    val panel = RoundedCornerShape(14.dp)
    val input = RoundedCornerShape(12.dp)
}

/** Fixed height for compact chips. */
internal val chipHeight = 26.dp

/** The smallest side of anything tapped: the platform's 48dp touch target. */
val minTouch = 48.dp

/** The gap under a section title, before its first row. */
val titleGap = 8.dp

/** Text inside a chip: one tight line box, centred, with no font padding, so it sits in the
 *  middle of the fixed [chipHeight]. */
fun chipText(size: TextUnit, weight: FontWeight = FontWeight.Normal): TextStyle = TextStyle(
    fontSize = size,
    fontWeight = weight,
    lineHeight = size,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both),
)

/** Lifts chip text by a pixel's worth: capitals sit low in their line box, so this centres them
 *  by eye. */
fun Modifier.chipLift(): Modifier = this.offset(y = (-1).dp)

/** [chipLift] for callers that pass the modifier in. */
@JvmName("chipLiftOf")
fun chipLift(m: Modifier): Modifier = m.chipLift()

/** How urgent a chip's [tint] is: 0 red, 1 amber or orange, 2 green, 3 anything else. */
fun chipRank(tint: Color): Int = when (tint) {
    Lp.red -> 0
    Lp.amber, Lp.orange -> 1
    Lp.green -> 2
    else -> 3
}

/** A ring in the accent colour around [shape] while the element after it holds the keyboard
 *  focus; nothing otherwise. */
fun Modifier.focusRing(shape: Shape): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    this.onFocusChanged { focused = it.isFocused }
        .border(2.dp, if (focused) Lp.cyan else Color.Transparent, shape)
}

/** Turns the element round once a second while [on]; still under reduced motion. */
fun Modifier.spin(on: Boolean): Modifier = composed {
    if (!on || reducedMotion()) return@composed this
    val turn by rememberInfiniteTransition(label = "spin").animateFloat(
        0f, 360f, infiniteRepeatable(tween(1000, easing = LinearEasing)), label = "spin",
    )
    this.graphicsLayer { rotationZ = turn }
}

/** [spin] for callers that pass the modifier in. */
@JvmName("spinOf")
fun spin(m: Modifier, on: Boolean): Modifier = m.spin(on)
// Makes the containers look like glass cards
fun Modifier.glass(shape: Shape = Skin.card, highlight: Boolean = false): Modifier {
    // Skin: a brand skin with container art paints its own glass look; otherwise the
    // default glass below is drawn.
    BrandSkin.current?.takeIf { it.container != null || it.containerBody != null }
        ?.let { art -> skinContainer(art, highlight)?.let { return it } }
    // Reached when there is no brand skin, when it has no container art, or when skinContainer
    // returns null. The shadow has to come before clip, because clipping first would cut away the
    // shadow drawn outside the shape.
    return this.shadow(
        elevation = 8.dp, shape = shape,
        ambientColor = Color(0x33000000),
        spotColor = Color(if (Look.palette.light) 0x44203050 else 0x66050C20),
    ).clip(shape)
		.background(Skin.cardBrush)
		.then(if (highlight) Modifier.border(1.dp, Look.palette.accent.copy(alpha = 0.8f), shape)
			else Modifier.border(1.dp, Skin.edge, shape))
}

/** The inset surface a list value sits on inside a [glass] card — quieter than
 *  the card, so the card border doesn't repeat around every row. */
fun Modifier.insetGlass(shape: Shape = Skin.panel): Modifier {
    // Skin: list rows inside the glass card ride the art's row surface.
    BrandSkin.current?.row?.let { art ->
        return skinHover(art, BrandSkin.current?.rowHover, overlay = false)
    }
    return this.secondaryFill(shape)
}

/** A quiet well on the page itself, as [insetGlass]: for records, marks and small boxes. */
fun Modifier.pageBox(shape: Shape = Skin.panel): Modifier = insetGlass(shape)

/**
 * A panel / settings row. Fills with the card gradient under the secondary fill; a skin that
 * sets `row` paints the row instead. A selected row gets an accent tint and border.
 */
fun Modifier.darkBox(selected: Boolean = false, shape: Shape = Skin.panel): Modifier = composed {
    val p = Look.palette
    val d = BrandSkin.current
    // A skin that sets `rowSelected` owns the selected state outright, so this arm is
    // evaluated first.
    if (selected && d?.rowSelected != null) return@composed Modifier.skinArt(d.rowSelected)
    when {
        // A skin with row art paints the row: a selected row uses the skin's tab art when it
        // has one, otherwise the row art with its hover frame plus an accent border.
        d?.row != null -> return@composed if (selected && d.tabSelected != null) Modifier.skinArt(d.tabSelected)
            else Modifier.skinHover(d.row, d.rowHover, overlay = false).then(
                if (selected) Modifier.border(1.dp, p.accent.copy(alpha = 0.7f), shape) else Modifier,
            )
    }
    // The card brush goes underneath because the secondary fill's stops are only 42% and 60%
    // opaque; without it the row would show whatever lies behind it.
    Modifier
        .clip(shape)
        .background(Skin.cardBrush)
        .secondaryFill(shape)
        .then(
            if (selected) Modifier
                .background(p.accent.copy(alpha = if (p.light) 0.14f else 0.16f), shape)
                .border(1.dp, p.accent.copy(alpha = 0.7f), shape)
            else Modifier,
        )
}

/** A field well for inputs. */
fun Modifier.fieldGlass(shape: Shape = Skin.input): Modifier = this
    .clip(shape)
    .background(Skin.field)
    .border(1.dp, Skin.fieldEdge, shape)

/**
 * The button fill: the skin's button art when a skin sets one, otherwise [primaryFill].
 */
fun Modifier.buttonFill(shape: Shape, primary: Boolean = true): Modifier =
    // Skin: a themed button uses the skin's button art; a skin without button art leaves
    // the button on the primary fill.
    skinButton(primary)?.let { skinArt(it) } ?: this.primaryFill(shape)

/** The skin art the button fill would use. */
internal fun skinButton(primary: Boolean): SkinArt? {
    val d = BrandSkin.current
    // Without a brand skin there is no art, so buttonFill falls back to primaryFill and buttonInk
    // to white.
    return when {
        d == null -> null
        // A secondary button falls back to the primary art.
        primary -> d.buttonPrimary
        else -> d.buttonSecondary ?: d.buttonPrimary
    }
}

/** The ink for a themed button's text / icon / spinner — the art's `text` color; white when
 *  the button isn't themed. */
internal fun buttonInk(primary: Boolean = true): Color =
    skinButton(primary)?.text ?: Color.White

/**
 * The primary CTA fill — a brand gradient with a soft glow and a light border.
 */
fun Modifier.primaryFill(shape: Shape): Modifier = this
    .shadow(10.dp, shape, ambientColor = Skin.glow, spotColor = Skin.glow)
    .clip(shape)
    .background(Skin.primaryBrush)
    .border(1.dp, Skin.primaryEdge, shape)

/**
 * The active-chip tile — a solid swatch of the tile's colour with a matching border. Grey
 * chips get a neutral slate, neutral ones an accent wash, by the same rules as [solidTint].
 */
fun Modifier.chipFill(tint: Color, shape: Shape = RoundedCornerShape(50)): Modifier = composed {
    val p = Look.palette
    val d = BrandSkin.current
    // A skin with its own chip art draws the chip; a coloured chip keeps a wash of its
    // tint over that art. Without chip art the solid fill below is used.
    if (d?.chip != null) {
        return@composed Modifier.skinHover(d.chip, d.chipHover, overlay = true).then(
            when {
                // Grey and neutral chips add nothing, so the skin's chip art shows unchanged.
                isGrey(tint, p) || isNeutral(tint, p) -> Modifier
                // Colored chip: a faint core wash tints the painted chip without masking
                // its art, which a full fill would do.
                else -> Modifier.background(tint.copy(alpha = 0.22f), shape)
                    .border(1.dp, solidEdge(tint, p), shape)
            },
        )
    }
    this.clip(shape).background(solidTint(tint, p)).border(1.dp, solidEdge(tint, p), shape)
}

// Tints that read as the palette's own colours rather than a status colour.
private fun isNeutral(tint: Color, p: Palette): Boolean =
    tint == p.accent || tint == p.muted || tint == p.faint || tint == p.ink

/**
 * Card colours are drawn translucent elsewhere, so alpha is forced to 1 before lerping. Otherwise
 * the card's alpha would carry into the tile.
 */
private fun opaque(c: Color): Color = c.copy(alpha = 1f)

/**
 * Every caller tests isGrey before isNeutral, because muted and faint also satisfy isNeutral and
 * would otherwise get the accent wash.
 */
private fun isGrey(tint: Color, p: Palette): Boolean =
    tint == p.muted || tint == p.faint

/** The vertical fill for a tinted tile: a slate for grey tints, an accent wash for neutral
 *  ones, and a wash of the tint itself otherwise. */
fun solidTint(tint: Color, p: Palette): Brush {
    if (isGrey(tint, p)) {
        return if (p.light) {
            // An end of (0, +infinity) makes the gradient run straight down the full height of
            // whatever is drawn.
            Brush.linearGradient(
                listOf(Color(0xFFF1F3F6), Color(0xFFE3E7EC)),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        } else {
            Brush.linearGradient(
                listOf(Color(0xFF2C313B), Color(0xFF212630)),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        }
    }
    if (isNeutral(tint, p)) {
        return if (p.light) {
            Brush.linearGradient(
                listOf(lerp(Color.White, p.accent, 0.2f), lerp(Color.White, p.accent, 0.1f)),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        } else {
            Brush.linearGradient(
                listOf(lerp(opaque(p.card1), Color.Black, 0.1f), opaque(p.card3)),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            )
        }
    }
    val base = if (p.light) Color.White else Color(0xFF050816)
    // The top stop sits this far from the base toward the tint and the bottom stop half that or
    // less. On light palettes that is 24% and 12% from white; on dark it is 36% and 20% from
    // near-black.
    val (top, bottom) = if (p.light) 0.24f to 0.12f else 0.36f to 0.2f
    return Brush.linearGradient(
        listOf(lerp(base, tint, top), lerp(base, tint, bottom)),
        start = Offset(0f, 0f),
        end = Offset(0f, Float.POSITIVE_INFINITY),
    )
}

/** The border colour matching [solidTint]. */
fun solidEdge(tint: Color, p: Palette): Color = when {
    isGrey(tint, p) -> Color(if (p.light) 0xFFB4BCC8 else 0xFF4A5160)
    // On light palettes the lerp result is replaced by the accent at 45% alpha. On dark it is
    // card1 lifted 28% toward white.
    isNeutral(tint, p) -> lerp(opaque(p.card1), Color.White, if (p.light) 0f else 0.28f)
        .let { if (p.light) p.accent.copy(alpha = 0.45f) else it }
    else -> tint.copy(alpha = if (p.light) 0.6f else 0.85f)
}

/** The text colour for a chip drawn with [solidTint]. */
fun chipInk(tint: Color, p: Palette): Color = when {
    isGrey(tint, p) -> Color(if (p.light) 0xFF4B5563 else 0xFFC4CCD8)
    isNeutral(tint, p) -> if (p.light) p.accent else lerp(p.accent, Color.White, 0.55f)
    else -> {
        // Darken the tint on light palettes, lighten it on dark ones.
        val toward: Color
        val amount: Float
        // Ink is moved 35% toward black on light palettes and 62% toward white on dark ones, so it
        // contrasts with the pale or dark wash from solidTint.
        if (p.light) {
            toward = Color.Black
            amount = 0.35f
        } else {
            toward = Color.White
            amount = 0.62f
        }
        lerp(tint, toward, amount)
    }
}

/** An icon square filled with the solid swatch of [tint] and a matching border. */
fun Modifier.iconBoxFill(tint: Color, shape: Shape): Modifier = composed {
    val p = Look.palette
    this.clip(shape).background(solidTint(tint, p)).border(1.dp, solidEdge(tint, p), shape)
}

/** A role fill: a diagonal gradient with a glow of its end colour and an edge. */
private fun Modifier.roleFill(shape: Shape, from: Color, to: Color, edge: Color): Modifier = this
    .shadow(10.dp, shape, ambientColor = to.copy(alpha = 0.35f), spotColor = to.copy(alpha = 0.35f))
    .clip(shape)
    .background(Brush.linearGradient(listOf(from, to)))
    .border(1.dp, edge, shape)

/** destructive — the palette's danger gradient. */
fun Modifier.dangerFill(shape: Shape): Modifier = composed {
    val p = Look.palette
    Modifier.roleFill(
        shape, p.dangerFrom, p.dangerTo, Color(0x80FF8C8C),
    )
}

/** positive — the palette's success gradient. */
fun Modifier.positiveFill(shape: Shape): Modifier = composed {
    val p = Look.palette
    Modifier.roleFill(
        shape, p.okFrom, p.okTo, Color(0x8078F0BE),
    )
}

/** warning — amber caution fill, matching [positiveFill]'s treatment. */
fun Modifier.warnFill(shape: Shape): Modifier = composed {
    // Fixed colours, so warning tiles look the same on light and dark palettes.
    Modifier.roleFill(
        shape, Color(0xFFE0A21A), Color(0xFFB57600), Color(0x80FFD98A),
    )
}

/** Neutral secondary fill: a card-tone gradient + top white shine, dimmed when disabled. */
fun Modifier.secondaryFill(shape: Shape, enabled: Boolean = true): Modifier = composed {
    val p = Look.palette
    // Every alpha below is multiplied by this factor. When disabled, the card1 stop drops from
    // 0.42 to 0.21 and the card3 stop from 0.6 to 0.3.
    val fillA: Float = if (enabled) 1f else 0.5f
    Modifier
        .clip(shape)
        .background(
            Brush.linearGradient(
                listOf(p.card1.copy(alpha = 0.42f * fillA), p.card3.copy(alpha = 0.6f * fillA)),
                start = Offset(0f, 0f),
                end = Offset(0f, Float.POSITIVE_INFINITY),
            ),
        )
        .border(1.dp, p.wash.copy(alpha = (if (p.light) 0.22f else 0.14f) * fillA), shape)
        .drawBehind(
            remember<DrawScope.() -> Unit>(p, fillA) {
                {
                    // a thin white highlight along the top edge, inset by half the height
                    drawLine(
                        color = Color.White.copy(alpha = (if (p.light) 0.7f else 0.1f) * fillA),
                        start = Offset(size.height / 2, 1f),
                        end = Offset(size.width - size.height / 2, 1f),
                        strokeWidth = 1f,
                    )
                }
            },
        )
}

/**
 * A dropdown menu in the glass style, shown below its anchor while [expanded].
 */
@Composable
fun LpDropdownMenu(
	expanded: Boolean,
	onDismiss: () -> Unit,
	content: @Composable ColumnScope.() -> Unit,
) {
	// A collapsed menu puts no Popup in the tree, so every reopen starts a fresh popup.
	if (!expanded) return
	val shape = Skin.panel
	// Snapshot the call site's scoped palette: a Popup body runs in its own composition,
	// so the palette is re-applied there while the menu draws.
	val scoped = Look.scoped
	// focusable = true lets the popup take focus, so a back press or an outside click goes to
	// onDismiss.
	Popup(
		popupPositionProvider = BelowAnchor,
		onDismissRequest = onDismiss,
		properties = PopupProperties(focusable = true),
	) {
		// The previous value is saved so it can be put back after the content composes. Otherwise
		// the call site's palette would stay in force for whatever composes next.
		val outer = Look.scoped
		Look.scoped = scoped
		// One accent hairline on the card fill.
		Box(modifier = Modifier.padding(8.dp)) {
		Column(
			modifier = Modifier
				.shadow(6.dp, shape, ambientColor = Color(0x33000000), spotColor = Color(0x66050C20))
				.clip(shape)
				.background(Skin.cardBrush)
				.border(1.dp, Look.palette.accent.copy(alpha = 0.4f), shape)
				.width(IntrinsicSize.Max)
				.widthIn(min = 160.dp)
				.padding(vertical = 6.dp),
		) { content() }
		}
		// This has to run after the Box so that content() composes under the snapshotted palette.
		Look.scoped = outer
	}
}
