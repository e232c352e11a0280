package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import org.zalvotix.admin.platform.PartnerApp
import org.zalvotix.admin.platform.PartnerApps

/**
 * The partner app icons, named by [PartnerApp.icon], read from the bundled
 * `/partner-icons/` resources and cached as [ImageBitmap]s by icon name.
 */
object PartnerIcons {
	private val bitmaps = HashMap<String, ImageBitmap?>()

	/** The cached bitmap for [app]'s icon, or null when the entry has no icon or it can't be read. */
	fun bitmap(app: PartnerApp?): ImageBitmap? {
		val name = app?.icon
		// A blank or missing icon name returns before the cache, so it is never stored.
		if (name.isNullOrBlank()) return null
		// getOrPut runs the block again whenever the stored value is null, so a missing or
		// unreadable icon is retried on every call. Only decoded bitmaps are reused.
		return bitmaps.getOrPut(name) {
			// Any read or decode exception becomes null, so callers fall back instead of failing.
			runCatching {
				PartnerIcons::class.java.getResourceAsStream("/partner-icons/$name")
					?.use { decodeStill(it.readBytes()) }
			}.getOrNull()
		}
	}

	/** [bitmap] for an id in the catalog, or null when no app has that id. */
	fun bitmapOf(id: String): ImageBitmap? = bitmap(PartnerApps.all.firstOrNull { it.id == id })
}

/**
 * The partner's icon when the entry has one, else [glyph] on a badge.
 */
@Composable
fun PartnerArt(app: PartnerApp, glyph: ImageVector, size: Dp) {
	val image = PartnerIcons.bitmap(app)
	when (image) {
		null -> IconBadge(glyph, Lp.cyan, size)
		else -> Image(image, null, Modifier.size(size))
	}
}
