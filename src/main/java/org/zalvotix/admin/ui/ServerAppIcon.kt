/*
 * Finds an app's icon bitmap, first among the built-in AppIcons and then, when a server id is
 * given, in ServerAppIcons. It draws the bitmap fitted and rounded, or runs the caller's fallback
 * when neither source has one; hasAppIcon checks the same two sources.
 */
@file:JvmName("ServerAppIconsKt")

package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

fun hasAppIcon(serverId: String?, app: String): Boolean {
    return AppIcons.of(app) != null || (serverId != null && ServerAppIcons.of(serverId, app) != null)
}

@Composable
fun ServerAppIcon(
    serverId: String?,
    app: String,
    size: Dp = 36.dp,
    fallback: @Composable () -> Unit,
) {
    var bmp = AppIcons.of(app)
    if (bmp == null && serverId != null) bmp = ServerAppIcons.of(serverId, app)
    if (bmp == null) {
        fallback()
        return
    }
    // The corner radius is a fifth of the size, so the default 36 dp gives 7.2 dp corners.
    Image(
        bitmap = bmp,
        contentDescription = null,
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(size / 5)),
        contentScale = ContentScale.Fit
    )
}
