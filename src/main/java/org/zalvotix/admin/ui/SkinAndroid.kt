@file:JvmName("SkinAndroidKt")

package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight

/** Writes the font bytes to a temp file (rewritten only when the size differs) and loads it; null on failure. */
fun skinFont(bytes: ByteArray, key: String, weight: FontWeight): Font? = runCatching {
    // Any character outside letters, digits, dot, underscore and hyphen becomes "_", so "a/b c"
    // maps to "skin-a_b_c".
    val f = java.io.File(System.getProperty("java.io.tmpdir"), "skin-" + key.replace(Regex("[^A-Za-z0-9._-]"), "_"))
    // Reuse is judged by file length only.
    if (!f.exists() || f.length() != bytes.size.toLong()) f.writeBytes(bytes)
    Font(f, weight)
}.getOrNull()

/** No blurred copy is made on this platform; always null. */
fun skinBlur(img: ImageBitmap, radiusPx: Float): ImageBitmap? = null
