/*
 * Returns a row's leading-icon slot. A given server gets a 32dp server icon. Otherwise, with
 * hasLogo set, it shows a 24dp app icon that falls back to the tinted vector. In all other cases
 * it shows only the 18dp tinted vector.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.Server

/**
 * Precondition: hasLogo with a null server needs a non-null appId, because appId!! throws
 * otherwise; tint is read as packed Color bits.
 */
internal fun ListRowItemContent(
    server: Server?,
    hasLogo: Boolean,
    serverId: String,
    appId: String?,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    tint: Long
): @Composable () -> Unit = {
        if (server != null) {
            ServerIcon(server = server, size = 32.dp)
        } else if (hasLogo) {
            ServerAppIcon(
                serverId = serverId,
                app = appId!!,
                size = 24.dp,
                // Without a logo the plain tinted icon stands in.
                fallback = { Icon(icon, null, Modifier.size(18.dp), tint = Color(tint.toULong())) }
            )
        } else {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = Color(tint.toULong())
            )
        }
}
