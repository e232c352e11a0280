/*
 * Caches decoded server-supplied app icons per "serverId|app" key in a snapshot state map, so
 * composables reading of() recompose when an icon arrives. Callers fetch the tiles that wanted()
 * returns and hand each result to store(), which decodes a PNG, or an SVG that SvgSafety passes.
 * retryLater and forget clear those records.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import org.zalvotix.admin.oneapp.AppIconFile
import org.zalvotix.admin.oneapp.AppTile

object ServerAppIcons {
    private val have = mutableStateMapOf<String, ImageBitmap>()

    // Server icon last tried per "serverId|app" key, so the same one isn't fetched again.
    private val tried = HashMap<String, String>()

    private fun key(serverId: String, app: String): String = "$serverId|$app"

    fun of(serverId: String, app: String): ImageBitmap? = have[key(serverId, app)]

    fun wanted(serverId: String, tiles: List<AppTile>): List<AppTile> = tiles.filter {
        it.serverIcon != null && AppIcons.of(it.app) == null && tried[key(serverId, it.app)] != it.serverIcon
    }

    fun store(serverId: String, tile: AppTile, file: AppIconFile?) {
        val k = key(serverId, tile.app)
        val icon = tile.serverIcon ?: return
        // This is recorded even when the file is missing or fails to decode, so wanted() skips the
        // icon until retryLater runs or the tile's serverIcon changes.
        tried[k] = icon
        if (file == null) {
            have.remove(k)
            return
        }
        val bmp = when (file.type) {
            "image/png" -> runCatching { decodeStill(file.bytes) }.getOrNull()
            "image/svg+xml" -> SvgSafety.check(file.bytes)?.let { decodeSvg(it, 96) }
            else -> null
        }
        if (bmp != null) have[k] = bmp else have.remove(k)
    }

    fun retryLater(serverId: String, app: String) {
        tried.remove(key(serverId, app))
    }

    fun forget(serverId: String) {
        have.keys.filter { it.startsWith("$serverId|") }.forEach { have.remove(it) }
        tried.keys.filter { it.startsWith("$serverId|") }.forEach { tried.remove(it) }
    }
}
