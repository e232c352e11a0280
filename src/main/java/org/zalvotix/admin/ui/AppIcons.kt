package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.io.encoding.Base64

/**
 * Per-app icons bundled as base64 image data in [AppIconData], decoded on first use and cached. Looked
 * up by app id, falling back to the part before the first '_'; unmapped or undecodable ids give null.
 */
object AppIcons {
    private val cache = HashMap<String, ImageBitmap?>()

    /**
     * getOrPut treats a stored null as missing, so ids that give null are retried on every call;
     * only decoded icons are reused.
     */
    fun of(id: String): ImageBitmap? = cache.getOrPut(id) {
        val data = AppIconData.png[id]
            ?: id.substringBefore('_').takeIf { it != id }?.let { AppIconData.png[it] }
        data?.let { runCatching { decodeStill(Base64.decode(it)) }.getOrNull() }
    }

    /** The app's title from the icon data, or null when unmapped. */
    fun title(id: String): String? = AppIconData.titles[id]
}
