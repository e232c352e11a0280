package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.model.Server

// ============================================================================
// Dashboard edit bar
// ============================================================================

@Composable
fun DashEditBar(controller: Controller, modifier: Modifier = Modifier) {
    Box(
        modifier.fillMaxWidth().glass(RoundedCornerShape(18.dp)).padding(10.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Done passes null to setDashEditing, which ends edit mode.
        ButtonRow(
            listOf(
                Btn("Reset to default", LpIcons.Refresh, PillStyle.OUTLINED) { resetDash(controller) },
                Btn("Done", LpIcons.Check, PillStyle.POSITIVE) { controller.setDashEditing(null) }
            )
        )
    }
}

// ============================================================================
// Apps + Users card extra content
// ============================================================================

@Composable
private fun AppsUsersExtra(controller: Controller, server: Server) {
    // This is null when the map has no entry for this server. Disabled people are dropped here, so
    // they affect neither the rows nor the overflow count.
    val people = controller.peopleHub.people[server.id]?.filter { !it.disabled }
    // With no entry or no enabled people, nothing is drawn, not even an empty column.
    if (people.isNullOrEmpty()) return
    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // At most four rows are shown. Every row opens the same People section, not the person it
        // shows.
        people.take(4).forEach { p ->
            Row(
                Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Look.palette.dim)
                    .clickable(onClickLabel = "Open users", role = Role.Button) {
                        controller.openSection(server, ServerSection.PEOPLE)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The null content description leaves the icon out of accessibility, since the
                // row's text carries the meaning.
                Icon(LpIcons.User, null, tint = Lp.cyan, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(10.dp))
                // A blank name falls back to the username. The weight takes the leftover width, so
                // a long name is cut with an ellipsis while the role label stays visible.
                Text(
                    p.name.ifBlank { p.username },
                    color = Lp.ink,
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )
                Text(
                    if (p.admin) "Admin" else "User",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
        // With 7 enabled people, four rows show and this reads "and 3 more". The count covers only
        // enabled people.
        if (people.size > 4) {
            Text(
                "and ${people.size - 4} more",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 4.dp)
            )
        }
    }
}
