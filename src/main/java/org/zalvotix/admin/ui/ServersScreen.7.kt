package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.DashboardLink

@Composable
private fun MemberDashboardCard(
    c: Controller,
    server: Server,
    link: DashboardLink,
    reorder: Reorder,
) {
    // Two-part card: the body is a tile that opens the dashboard, a trailing button
    // is the round server icon that opens the server: your apps and account.
    EntryBox {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The handle sits outside the clickable tile, so touching it never opens the
            // dashboard.
            ReorderHandle(reorder)
            // The weight gives the tile whatever width the handle and the 44dp button leave.
            // Clipping before clickable keeps the ripple inside the rounded corners.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        onClickLabel = "Open ${link.name}",
                        role = androidx.compose.ui.semantics.Role.Button,
                    ) { c.pair.openDashboard(server, link) }
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                ServerAppIcon(server.id, "dashy", size = 40.dp) {
                    DashboardIconContent(link)
                }
                Spacer(Modifier.width(10.dp))
                // The weight lets the title shrink, so the chip and arrow keep their room and long
                // names ellipsize after two lines.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = link.name,
                        style = MaterialTheme.typography.titleMedium.copy(fontSize = 15.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                    Spacer(Modifier.height(titleGap))
                    OneLine("On ${server.name}", MaterialTheme.typography.bodySmall)
                }
                // The first chip, on the same row as the title, once the chips are
                // ready; a green chip is never shown.
                if (c.chipsReady(server)) {
                    // Only the first chip is looked at; if it is green, or the list is empty, no
                    // chip shows, even when a later chip has another tint.
                    val chip = RowChips.of(c, server, adminView = false).firstOrNull()
                        ?.takeIf { it.tint != Lp.green }
                    // The spacer is added only with a chip, so no chip leaves no gap.
                    if (chip != null) {
                        Spacer(Modifier.width(6.dp))
                        MetaChip(chip.text, null, tint = chip.tint)
                    }
                }
                Spacer(Modifier.width(6.dp))
                Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.cyan)
            }
            Spacer(Modifier.width(4.dp))
            // Kept outside the dashboard tile, so a tap here selects the server and never opens
            // the dashboard. The Box has no text, so the semantics give it a spoken name.
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(
                        onClickLabel = "${server.name}: your apps and account",
                        role = androidx.compose.ui.semantics.Role.Button,
                    ) { c.select(server.id) }
                    .semantics { contentDescription = "${server.name}: your apps and account" },
                contentAlignment = Alignment.Center,
            ) { ServerIconDot(c, server, size = 30.dp) }
        }
    }
}
