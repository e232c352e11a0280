package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// Row of restart, update and shut-down buttons for one server.
@Composable
fun QuickActionsRow(controller: Controller, server: Server, modifier: Modifier = Modifier) {
    val h = controller.status[server.id]
    h?.restartNeeded
    // Only the exact busy verb "Restarting" turns the Restart button into its busy state. Any
    // other busy verb leaves it as normal.
    val catchingUp = controller.busyVerb(server) == "Restarting"
    // The pairing or the health report says the device is behind an update.
    val updateWaiting = (server.paired?.updateAvailable == true) ||
        (controller.health.doc(server)?.updatesWaiting ?: 0) > 0
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        PillButton("Restart", LpIcons.power, { controller.askRestart(server) },
            Modifier.weight(1f).heightIn(min = 48.dp), style = PillStyle.FILLED,
            busy = catchingUp, busyLabel = "Restarting\u2026")
        // Updates on its own? Then there is nothing to Update by hand.
        if (!NeedsCount.automaticUpdates(controller, server))
            // The Box lets the amber dot sit over the button's top-end corner. Its weight of 1f
            // keeps three equal columns. Without this slot, Restart and Shut down split the row in
            // halves.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                PillButton("Update", if (updateWaiting) LpIcons.update else LpIcons.check,
                    { controller.updateAll.ask(server) },
                    Modifier.fillMaxWidth().heightIn(min = 48.dp),
                    style = if (updateWaiting) PillStyle.POSITIVE else PillStyle.OUTLINED)
                if (updateWaiting)
                    Box(Modifier.align(Alignment.TopEnd).padding(top = 2.dp, end = 4.dp)
                        .size(10.dp).clip(CircleShape).background(Lp.amber))
            }
        // Clip comes before clickable, so the ripple stays inside the pill. Padding comes after
        // it, so the padded edge is still tappable.
        Row(Modifier.weight(1f).heightIn(min = 48.dp).clip(RoundedCornerShape(50))
                .background(Brush.linearGradient(listOf(Color(0xFFE5534B), Color(0xFFB3261E))))
                .border(1.5.dp, Color(0xFFFF8A80), RoundedCornerShape(50))
                .clickable(onClickLabel = "Shut down " + server.name, role = Role.Button) {
                    controller.askShutdown(server)
                }
                .padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically) {
            // The icon has no description because the Text beside it already labels the control.
            Icon(LpIcons.power, null, Modifier.size(18.dp), Color.White)
            Spacer(Modifier.width(6.dp))
            // One unwrapped line keeps the label from breaking inside a third-width column.
            Text("Shut down", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold,
                softWrap = false, maxLines = 1)
        }
    }
}
