package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.io.encoding.Base64

/**
 * Portal stills (`PortalStillData`, Base64-encoded) as decoded Compose [ImageBitmap]s, cached per id.
 * Decoding is platform-specific ([decodeStill]). `null` for an unknown or undecodable id.
 */
object PortalStills {

    /**
     * Null results are cached too, so a failing id is decoded only once.
     */
    private val cache = HashMap<String, ImageBitmap?>()

    /** The still for [id], or null if absent/undecodable. */
    fun of(id: String): ImageBitmap? = cache.getOrPut(id) {
        val b64 = PortalStillData.base64[id] ?: return@getOrPut null
        // Malformed Base64 throws here; runCatching maps that to null.
        runCatching { decodeStill(Base64.decode(b64)) }.getOrNull()
    }
}
