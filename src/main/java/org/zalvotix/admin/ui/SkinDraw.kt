package org.zalvotix.admin.ui

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Draw a [SkinArt] into the current scope, stretched over the full canvas.
 *
 * The image is nine-sliced by [SkinArt.slice]: the corners are drawn at the
 * per-edge [SkinArt.width] size, the edges stretch along one axis and the
 * centre (only when [SkinArt.fill] is set) fills the rest of the area.
 */
fun DrawScope.nineSlice(img: ImageBitmap, art: SkinArt, alpha: Float = 1f) {
    val w = size.width.roundToInt()
    val h = size.height.roundToInt()
    if (w <= 0 || h <= 0) return

    val cl = art.slice.left.roundToInt()
    val ct = art.slice.top.roundToInt()
    val cr = art.slice.right.roundToInt()
    val cb = art.slice.bottom.roundToInt()
    val iw = img.width
    val ih = img.height

    // Destination border thickness per edge (px).
    var dl = dp2px(art.width.left)
    var dr = dp2px(art.width.right)
    var dt = dp2px(art.width.top)
    var db = dp2px(art.width.bottom)

    // If the borders would not fit the element, scale them down — corners
    // shrink with the image instead of overlapping.
    if (dl + dr > w) { dl = (dl * (w.toFloat() / (dl + dr))).toInt(); dr = w - dl }
    if (dt + db > h) { dt = (dt * (h.toFloat() / (dt + db))).toInt(); db = h - dt }

    // Four cut points per axis give three columns (and, with srcY, three rows). The middle piece
    // lies between the slice insets.
    val srcX = intArrayOf(0, cl, iw - cr, iw)
    val srcY = intArrayOf(0, ct, ih - cb, ih)
    val dstX = intArrayOf(0, dl, w - dr, w)
    val dstY = intArrayOf(0, dt, h - db, h)

    for (j in 0..2) for (i in 0..2) {
        // The centre cell is left undrawn unless fill is set.
        if (!art.fill && i == 1 && j == 1) continue
        val sw = srcX[i + 1] - srcX[i]
        val sh = srcY[j + 1] - srcY[j]
        val dw = dstX[i + 1] - dstX[i]
        val dh = dstY[j + 1] - dstY[j]
        // Skips empty or inverted pieces, such as zero-width borders, or slices whose insets add
        // up to more than the image.
        if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0) continue
        drawImage(
            image = img,
            srcOffset = IntOffset(srcX[i], srcY[j]),
            srcSize = IntSize(sw, sh),
            dstOffset = IntOffset(dstX[i], dstY[j]),
            dstSize = IntSize(dw, dh),
            alpha = alpha,
            filterQuality = FilterQuality.Medium,
        )
    }
}

/**
 * Negative widths clamp to zero, so that edge is simply not drawn.
 */
private fun DrawScope.dp2px(dp: Float) = (dp * density).roundToInt().coerceAtLeast(0)

/** Apply a skin image as this composable's background. No-op without art. */
fun Modifier.skinArt(art: SkinArt, alpha: Float = 1f): Modifier = drawBehind {
    SkinAssets.image(art.image)?.let { nineSlice(it, art, alpha) }
}

/**
 * Window chrome for modal/window surfaces, plus an optional window-blur
 * layer. The plain chrome is identical to [skinArt]; when the skin declares
 * a [SkinData.backdrop] AND `containerBlur > 0`, that same image is drawn
 * blurred behind the surface, aligned to where the backdrop sits.
 * With [highlight] an accent outline is drawn on top.
 */
fun Modifier.skinContainer(skin: SkinData, highlight: Boolean): Modifier = composed {
    // Window rect in window coordinates, learned from layout so the blurred
    // backdrop can be sourced from the place it belongs to.
    val winX = remember { floatArrayOf(0f, 0f) }
    val hasBlur = skin.containerBlur > 0f && skin.backdrop != null
    var mod: Modifier = Modifier
    if (hasBlur) {
        mod = mod.onGloballyPositioned {
            val pos = it.positionInWindow()
            winX[0] = pos.x; winX[1] = pos.y
        }
    }
    mod.drawBehind {
        val art = skin.container
        // Half of the art's left border drives the fill, the blur clip and
        // the accent, so all three line up.
        val inset = (art?.width?.left ?: 0f) * this.density * 0.5f
        // The radius never drops below 6dp. For example, a left width of 8dp gives a 4dp inset but
        // a 6dp radius.
        val shape = CornerRadius(inset.coerceAtLeast(this.density * 6f))
        if (hasBlur) {
            val src = BackdropPlace.rect
            val blurred = SkinAssets.blurredImage(skin.backdrop!!, skin.containerBlur * 2f)
            // A zero-width rect means the backdrop has no place yet, so nothing blurred is drawn.
            if (blurred != null && src.width > 0f) {
                val prevSize = drawContext.size
                // The clip lasts only until restore, so the body, chrome and accent below are not
                // clipped.
                drawContext.canvas.save()
                drawContext.transform.clipRect(inset, inset, size.width - inset, size.height - inset, ClipOp.Intersect)
                drawImage(
                    image = blurred,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(blurred.width, blurred.height),
                    dstOffset = IntOffset((src.left - winX[0]).roundToInt(), (src.top - winX[1]).roundToInt()),
                    dstSize = IntSize(src.width.roundToInt(), src.height.roundToInt()),
                    filterQuality = FilterQuality.Low,
                )
                drawContext.canvas.restore()
                drawContext.size = prevSize
            }
        }
        // Body tint inside the inset, under the chrome.
        skin.containerBody?.let {
            drawRoundRect(it, topLeft = Offset(inset, inset), size = Size(size.width - inset * 2, size.height - inset * 2), cornerRadius = shape)
        }
        art?.let { SkinAssets.image(it.image)?.let { img -> nineSlice(img, it) } }
        if (highlight) {
            drawRoundRect(
                color = Look.palette.accent.copy(alpha = 0.8f),
                topLeft = Offset(inset, inset),
                size = Size(size.width - inset * 2, size.height - inset * 2),
                cornerRadius = shape,
                style = Stroke(width = this.density * 1f),
            )
        }
    }
}

/**
 * Plain ⇄ hover button chrome. Draws [plain] normally and [hover] while the
 * pointer is over the element. With [overlay] set the plain one stays behind
 * the hover image. [under] is drawn first, beneath both.
 */
fun Modifier.skinHover(
    plain: SkinArt?,
    hover: SkinArt?,
    overlay: Boolean,
    under: (DrawScope.() -> Unit)? = null,
): Modifier = composed {
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    Modifier.hoverable(interaction).drawBehind {
        under?.invoke(this)
        val isHover = hovered && hover != null
        // Without a hover image the plain art stays visible while hovered. With overlay it stays
        // beneath the hover art.
        if (plain != null && (!isHover || overlay)) {
            SkinAssets.image(plain.image)?.let { nineSlice(it, plain) }
        }
        if (hover != null && isHover) {
            SkinAssets.image(hover.image)?.let { nineSlice(it, hover) }
        }
    }
}

/**
 * Two-colour title for boxes and tiles: the trailing words are coloured per
 * character, blending smoothly through [colours] across them (a
 * per-character gradient, not word-based); the leading words stay plain.
 * When [last] is null the final word is coloured, or the final two words
 * when the title has four or more words. With [last] set, exactly that many
 * trailing words get the gradient.
 */
fun accentTitle(
    title: String,
    colours: List<Color>,
    last: Int? = null,
): AnnotatedString {
    val words = title.trimEnd().split(' ')
    // If last is larger than the word count, the head is empty and the whole title gets the
    // gradient.
    val count = last ?: if (words.size >= 4) 2 else 1
    val head = words.dropLast(count).joinToString(" ")
    val tail = words.takeLast(count).joinToString(" ")
    // Clamping to 1 avoids dividing by zero for a one-character tail.
    val lastIdx = (tail.length - 1).coerceAtLeast(1)
    val builder = AnnotatedString.Builder()
    if (head.isNotEmpty()) {
        builder.append(head)
        builder.append(' ')
    }
    for ((j, ch) in tail.withIndex()) {
        // For the tail "Hub" with two colours, the positions are 0, 0.5 and 1.
        val pos = j.toFloat() / lastIdx * (colours.size - 1)
        // Capping at size-2 keeps idx+1 in range, so the last character uses the final pair at
        // fraction 1. This needs at least two colours.
        val idx = pos.toInt().coerceAtMost(colours.size - 2)
        val c = lerp(colours[idx], colours[idx + 1], pos - idx)
        builder.pushStyle(SpanStyle(color = c))
        builder.append(ch)
        builder.pop()
    }
    return builder.toAnnotatedString()
}
