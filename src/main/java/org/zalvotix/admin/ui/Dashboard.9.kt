package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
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
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server

// A compact preview of up to four backup-server users; tapping a row opens
// the server's backups section.
@Composable
private fun BsUsersExtra(controller: Controller, server: Server) {
    val people = controller.backupServers.people(server)
    // With no people nothing is emitted at all, not even an empty column.
    if (people.isEmpty()) return // nothing to show
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        people.take(4).forEach { person ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Look.palette.dim)
                    .clickable(onClickLabel = "Open users", role = Role.Button) {
                        // Every row opens the same backups section for this server, whichever
                        // person is tapped, so all rows share one click label.
                        controller.openSection(server, ServerSection.BACKUPS)
                    }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    LpIcons.user,
                    contentDescription = null,
                    Modifier.size(18.dp),
                    tint = Lp.cyan,
                )
                Spacer(Modifier.width(10.dp))
                // Weight 1f gives the name all width left after the icon and role label, so a long
                // name is cut to one line with an ellipsis and the role stays visible.
                Text(
                    text = person.bsPersonName(),
                    modifier = Modifier.weight(1f),
                    color = Lp.ink,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // Any person who is not the owner is labelled "Admin".
                Text(
                    text = if (person.isOwner) "Owner" else "Admin",
                    color = Lp.faint,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // Rows are capped at four by take(4), and this line counts the rest; with 7 people it
        // shows four rows and then "and 3 more".
        if (people.size > 4) {
            Text(
                "and ${people.size - 4} more",
                Modifier.padding(start = 4.dp),
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * A green-tinted tile with an icon and a one-line label; the icon defaults
 * to the add-user icon.
 */
@Composable
private fun InviteTile(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
    icon: ImageVector = LpIcons.userPlus,
) {
    Row(
        modifier
            .heightIn(min = 64.dp)
            .iconBoxFill(Lp.green, RoundedCornerShape(16.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = Lp.green)
        Spacer(Modifier.width(10.dp))
        Text(
            text = label,
            color = Lp.strong,
            maxLines = 1,
            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}
