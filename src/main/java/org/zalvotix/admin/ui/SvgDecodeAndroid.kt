package org.zalvotix.admin.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.RectF
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.caverock.androidsvg.SVG

/**
 * Android: renders the SVG with `androidsvg` into a square Bitmap of [px] pixels.
 * Returns null on a failed decode.
 */
fun decodeSvg(bytes: ByteArray, px: Int): ImageBitmap? = runCatching {
    // The bytes are read as UTF-8. A parse failure becomes null.
    val svg = SVG.getFromString(bytes.decodeToString())
    // A px of zero or less throws here, which also yields null.
    val bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
    svg.renderToCanvas(Canvas(bmp), RectF(0f, 0f, px.toFloat(), px.toFloat()))
    bmp.asImageBitmap()
}.getOrNull()
