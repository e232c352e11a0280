package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.Server

internal class ListRowItemContent(
    private val server: Server?,
    private val hasLogo: Boolean,
    private val serverId: String,
    private val appId: String?,
    private val icon: androidx.compose.ui.graphics.vector.ImageVector,
    private val tint: Long
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // Priority order: the server icon first, then the app logo, then the plain tinted icon.
        if (server != null) {
            composer.startReplaceableGroup(437531007)
            ServerIcon(server = server, size = 32.dp)
        } else if (hasLogo) {
            composer.startReplaceableGroup(437532432)
            ServerAppIcon(
                serverId = serverId,
                app = appId!!,
                size = 24.dp,
                fallback = `ComposableSingletons$WidgetsKt`.`lambda-2`
            )
        } else {
            composer.startReplaceableGroup(678651742)
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(tint.toULong())
            )
        }
        // Each branch opens exactly one group with its own key, and this single call closes
        // whichever one was opened.
        composer.endReplaceableGroup()
    }
}
