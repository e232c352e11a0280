package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.ImageBitmap
import kotlin.io.encoding.Base64
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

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

@Composable
fun AppIconImage(
    id: String,
    size: Dp = 22.dp,
    modifier: Modifier = Modifier,
) {
    // An unknown id draws nothing, not even an empty box of the given size.
    val img = AppIcons.of(id) ?: return
    // Corners are a fifth of the size: the default 22.dp gives 4.4.dp.
    Image(
        bitmap = img,
        contentDescription = null,
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size / 5)),
        contentScale = ContentScale.Fit,
    )
}
