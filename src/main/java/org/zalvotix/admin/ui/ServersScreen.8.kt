package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/** The server's icon with a colour-coded state dot overlaid at the corner. */
@Composable
fun ServerIconDot(controller: Controller, server: Server, size: Dp) {
    // While the first run holds this server, its state shows as CHECKING whatever is stored; a
    // server with no stored entry shows UNKNOWN.
    val reach = if (controller.firstRun.holding(server)) Reach.CHECKING
        else (controller.reach[server.id] ?: Reach.UNKNOWN)
    // Only the colour and the spoken label are used here.
    val (dot, label, _) = reachLook(reach)
    // The dot scales in steps with the icon: 52 dp or more gives 16 dp, 44–51 dp gives 14 dp, and
    // anything smaller gives 12 dp.
    val d = if (size >= 52.dp) 16.dp else if (size >= 44.dp) 14.dp else 12.dp
    // Box children paint in order, so the dot, declared after the icon, lands on top of it.
    Box {
        ServerIcon(server, size, active = true)
        // Clear the dot out of the avatar with the container colour.
        Box(
            Modifier.align(Alignment.TopStart).offset((-3).dp, (-3).dp)
                .size(d).clip(CircleShape).background(Lp.night).padding(2.dp)
                .clip(CircleShape).background(dot)
                .semantics { contentDescription = label },
        )
    }
}

/** A header button holding an icon glyph — an own-coloured card with an optional pop-out badge. */
@Composable
fun HeaderBox(
    label: String,
    onClick: () -> Unit,
    badge: (@Composable (Modifier) -> Unit)? = null,
    icon: @Composable () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    Box {
        Box(
            Modifier.size(44.dp).iconBoxFill(Lp.cyan, shape).focusRing(shape).clickable(onClickLabel = label, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) { icon() }
        // The badge gets a modifier pinned top-end and pushed 6 dp outward so it overhangs the
        // card corner. A null badge draws nothing.
        badge?.invoke(Modifier.align(Alignment.TopEnd).offset(6.dp, (-6).dp))
    }
}

/** Badge shape with 5 dp rounded corners. */
internal fun goBadgeShape() = RoundedCornerShape(5.dp)
