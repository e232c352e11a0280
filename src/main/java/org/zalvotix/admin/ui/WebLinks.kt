package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.layoutId
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Admin-panel links.
 */
object WebLinks {

    /** Admin-page path per app, appended to the app tile's address.
     *  Apps not listed have no admin link. */
    private val adminPaths = mapOf(
        "forgejo" to "/-/admin",
        "gitea" to "/-/admin",
        "nextcloud" to "/settings/admin",
        "adguard" to "/#settings",
        "vaultwarden" to "/admin",
        "stalwart" to "/manage",
        "jellyfin" to "/web/#/dashboard",
        "immich" to "/admin",
        "homeassistant" to "/config/dashboard",
        "audiobookshelf" to "/config",
    )

    /**
     * Action that opens the server's panel in the app.
     *
     * Null when the server is paired as a member or is a backup server. An
     * unpaired server also needs to run ZalvoTix and have a web address.
     */
    fun panel(c: Controller, s: Server, path: String): (() -> Unit)? {
        if (s.paired?.isMember == true) return null
        if (c.backupServers.isBackupServer(s)) return null
        val ownHouse = s.paired != null
        if (ownHouse || s.runsZalvoTix == true) {
            if (s.webUrl.isNullOrBlank() && !ownHouse) return null
            return { c.openPanel(s, path) }
        }
        return null
    }

    /** Action that opens the panel on a backup server reachable over SSH;
     *  null when the server isn't a backup server or has no SSH. */
    fun backupServer(c: Controller, s: Server, path: String): (() -> Unit)? {
        if (!c.backupServers.isBackupServer(s) || !c.hasSsh(s)) return null
        return { c.openPanel(s, path) }
    }

    /** Per-app admin URL, built from the app tile's web address. null when the
     *  app has no known admin path or its tile has no http(s) address. */
    fun appAdmin(c: Controller, s: Server, app: String): String? {
        val path = adminPaths[app] ?: return null
        val address = c.pair.tiles[s.id]?.firstOrNull { it.app == app }?.address
        if (address == null || !(address.startsWith("https://") || address.startsWith("http://"))) return null
        return address.trimEnd(*charArrayOf()) + path
    }
}

/**
 * One trailing arrow button for a web link, laid out under the `lp-web` id.
 */
@Composable
fun WebLinkArrow(label: String, onClick: () -> Unit) {
    Box(
        Modifier.layoutId("lp-web").width(minTouch).height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .focusRing(RoundedCornerShape(16.dp))
            .clickable(
                onClickLabel = label, role = Role.Button,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(LpIcons.arrowRight, label, Modifier.size(18.dp), Lp.cyan)
    }
}
