package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Product
import org.zalvotix.admin.app.ServerProducts

/**
 * The when is exhaustive, so a new Product will not compile until it gets a tint.
 */
fun productTint(p: Product) = when (p) {
    Product.ZALVOTIX -> Lp.cyan
    Product.BACKUP -> Lp.amber
    Product.LIBREPOST -> Lp.red
}

/** The logo for a product: its bundled bitmap icon, or a vector mark. */
@Composable
fun ProductLogo(p: Product, size: Dp) {
    val bitmap = AppIcons.of(p.id)
    if (bitmap != null) {
        Image(
            bitmap = bitmap,
            contentDescription = null,
            modifier = Modifier
                .size(size)
                .clip(RoundedCornerShape(size / 5))
        )
    } else {
        // Vector fallback when no bitmap icon is bundled for this product;
        // backup has its own mark, the rest take the portal mark in their tint.
        Image(
            imageVector = when (p) {
                Product.BACKUP -> backupMark
                else -> portalMark(productTint(p))
            },
            contentDescription = null,
            modifier = Modifier.size(size)
        )
    }
}

/**
 * The mark for the programs a server runs: the fallback icon on the given
 * tint, a single product logo on that product's tint, or a box split into
 * one tinted wedge per product with their logos on top.
 */
@Composable
fun ProductMark(
    products: List<Product>,
    fallback: ImageVector,
    tint: Color,
    size: Dp = 44.dp,
    modifier: Modifier = Modifier
) {
    // With the default 44.dp, the corner radius is about 12.9.dp.
    val shape = RoundedCornerShape(size / 3.4f)
    when (val mark = ServerProducts.markFor(products)) {
        is ServerProducts.Mark.Generic -> {
            Box(
                modifier
                    .size(size)
                    .iconBoxFill(tint, shape),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = fallback,
                    contentDescription = null,
                    modifier = Modifier.size(size * 0.5f),
                    tint = chipInk(tint, Look.palette)
                )
            }
        }
        is ServerProducts.Mark.One -> {
            Box(
                modifier
                    .size(size)
                    .iconBoxFill(productTint(mark.product), shape),
                contentAlignment = Alignment.Center
            ) {
                ProductLogo(mark.product, size * 0.62f)
            }
        }
        is ServerProducts.Mark.Split -> {
            val n = mark.products.size
            Box(
                modifier
                    .size(size)
                    .clip(shape)
                    .iconBoxFill(Lp.cyan, shape),
                contentAlignment = Alignment.TopStart
            ) {
                // One tinted wedge per product: a diagonal split for two,
                // slanted stripes otherwise.
                Canvas(Modifier.size(size)) {
                    val w = this.size.width
                    val h = this.size.height
                    mark.products.forEachIndexed { index, product ->
                        drawPath(wedge(n, w, h, index), productTint(product).copy(alpha = 0.34f))
                    }
                    // Seams are drawn after all wedges so they stay on top.
                    if (n == 2) {
                        drawSeam(Offset(w, 0f), Offset(0f, h))
                    } else {
                        // Seams lean with the stripes: tops shifted right,
                        // bottoms left, by 12% of the width.
                        val r = w * 0.12f
                        drawSeam(Offset(w * 0.34f + r, 0f), Offset(w * 0.34f - r, h))
                        drawSeam(Offset(w * 0.66f + r, 0f), Offset(w * 0.66f - r, h))
                    }
                }
                val logo = size * if (n == 2) 0.36f else 0.28f
                Layout(
                    content = { mark.products.forEach { ProductLogo(it, logo) } },
                    modifier = Modifier.size(size)
                ) { measurables, constraints ->
                    val placeables = measurables.map { it.measure(Constraints()) }
                    layout(constraints.maxWidth, constraints.maxHeight) {
                        val w = constraints.maxWidth.toFloat()
                        val h = constraints.maxHeight.toFloat()
                        placeables.forEachIndexed { index, placeable ->
                            // Along the diagonal for two, on the horizontal centerline otherwise.
                            val (cx, cy) = if (n == 2) {
                                // Both points lie on the other diagonal, each inside its own
                                // triangle: upper left for index 0, lower right for index 1.
                                val t = if (index == 0) 0.29f else 0.71f
                                w * t to h * t
                            } else {
                                // For indices 0, 1 and 2 this gives 0.19w, 0.50w and 0.81w, near
                                // the middle of each stripe.
                                w * (0.19f + 0.31f * index) to h * 0.5f
                            }
                            // place keeps the position unmirrored in right-to-left layouts, like
                            // the canvas wedges, and toInt truncates the centered offset.
                            placeable.place(
                                (cx - placeable.width / 2f).toInt(),
                                (cy - placeable.height / 2f).toInt()
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Polygon of the wedge at [index] for [count] products in a w×h box. */
private fun wedge(count: Int, w: Float, h: Float, index: Int): Path = Path().apply {
    if (count == 2) {
        // Triangle on either side of the corner-to-corner diagonal.
        if (index == 0) {
            // Index 0 is the upper-left triangle and index 1 the lower-right, matching the seam
            // drawn from (w, 0) to (0, h).
            moveTo(0f, 0f); lineTo(w, 0f)
        } else {
            moveTo(w, 0f); lineTo(w, h)
        }
        lineTo(0f, h)
    } else {
        // Stripes separated by slanted seams.
        val r = w * 0.12f
        // Four boundaries give three stripes, so index + 1 reaches at most lastIndex.
        val f = floatArrayOf(0f, w * 0.34f, w * 0.66f, w)
        // Inner boundaries lean by r, while the outer edges stay vertical at 0 and w; with w = 44,
        // r is 5.28, so the first inner seam runs from 20.24 at the top to 9.68 at the bottom.
        fun top(i: Int) = when (i) { 0 -> 0f; f.lastIndex -> w; else -> f[i] + r }
        fun bot(i: Int) = when (i) { 0 -> 0f; f.lastIndex -> w; else -> f[i] - r }
        moveTo(top(index), 0f)
        lineTo(top(index + 1), 0f)
        lineTo(bot(index + 1), h)
        lineTo(bot(index), h)
    }
    close()
}

/** A faint white line between the colored wedges. */
private fun DrawScope.drawSeam(start: Offset, end: Offset) {
    drawLine(
        Color.White.copy(alpha = 0.55f),
        start = start,
        end = end,
        strokeWidth = 1.5f
    )
}
