package org.zalvotix.admin.ui

import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** Decode still image bytes into a Compose [ImageBitmap] (Android `Bitmap`), or null if undecodable. */
fun decodeStill(bytes: ByteArray): ImageBitmap? =
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
