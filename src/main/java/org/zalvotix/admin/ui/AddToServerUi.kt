/*
 * Renders the "Add to this server" section for one server. It reads controller counters so it
 * recomposes when they change, starts a one-time exposure probe, then draws one row for each item
 * from AddToServer.items. Each item's state sets the row: ADDED gets a green tag, FIT gets a cyan
 * row with an Add pill, and NOT gets a faint row that cannot be clicked. SoftwareRow puts every
 * row in an EntryBox and shows the app's own image or a fallback badge.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddItem
import org.zalvotix.admin.app.AddState
import org.zalvotix.admin.app.AddToServer
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * Add to this server — the software that can go on [s]. Probes the server's
 * exposure on the way in.
 */
@Composable
internal fun AddToServerSection(c: Controller, s: Server) {
    // Read so the section recomposes when secrets or backup servers change.
    c.secretsRev
    c.backupServers.docs.size

    // Detect exposure once per server when SSH is available and none is known yet.
    LaunchedEffect(s.id) {
        // Keyed on s.id, so the probe runs again when a different server is shown. runCatching
        // drops any exception from detect, so a failed probe leaves the exposure null.
        if (c.hasSsh(s) && c.connect.exposure[s.id] == null) runCatching { c.connect.detect(s) }
    }

    SectionHeader(LpIcons.plus, "Add to this server", sub = "What ${s.name} can take on")
    // The list is rebuilt on every recomposition rather than remembered, so it reflects the values
    // read above.
    val items = AddToServer.items(c, s)
    LpCard {
        CardTitle(LpIcons.grid, "Software for this server", "ZalvoTix's own programs")
        VSpace(10)
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only the software rows inside this block see LocalGapsOwned as true, while the
            // Column's spacedBy supplies the 8dp gaps.
            CompositionLocalProvider(LocalGapsOwned provides true) {
                items.forEach { item ->
                    when (item.state) {
                        // An added item still passes item.go, so the whole row stays clickable
                        // even though it has no button.
                        AddState.ADDED -> SoftwareRow(item, Lp.green, item.go) {
                            Tag("Added", Lp.green)
                        }
                        // The pill and the row share item.go, so tapping either one does the same
                        // thing.
                        AddState.FIT -> SoftwareRow(item, Lp.cyan, item.go) {
                            PillButton(
                                "+ Add",
                                icon = null,
                                onClick = item.go,
                                modifier = Modifier,
                                style = PillStyle.POSITIVE,
                                compact = true,
                            )
                        }
                        // With both onClick and trailing null, the row has no click handler and
                        // shows nothing on the right.
                        AddState.NOT -> SoftwareRow(item, Lp.faint, null, null)
                    }
                }
            }
        }
    }
}

/** One software row; the whole row is clickable when [onClick] is given. */
@androidx.compose.runtime.Composable
private fun SoftwareRow(
    item: AddItem,
    accent: Color,
    onClick: (() -> Unit)?,
    trailing: (@androidx.compose.runtime.Composable () -> Unit)?,
) {
    org.zalvotix.admin.ui.EntryBox(
        modifier = if (onClick != null) {
            // Clipping before clickable keeps the press ripple inside the 14dp rounded shape.
            androidx.compose.ui.Modifier
                .clip(RoundedCornerShape(14.dp))
                .clickable(role = androidx.compose.ui.semantics.Role.Button, onClick = onClick)
        } else {
            androidx.compose.ui.Modifier
        },
        dense = false,
    ) {
        RowLayout(
            false,
            true,
            icon = {
                if (AppIcons.of(item.id) != null) {
                    AppIconImage(item.id, 36.dp)
                } else {
                    org.zalvotix.admin.ui.IconBadge(icon(item.id), accent, 36.dp)
                }
            },
            content = {
                Text(
                    item.title,
                    style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold, color = Lp.strong),
                    maxLines = 1,
                )
                Text(
                    item.shown,
                    style = MaterialTheme.typography.bodySmall,
                    color = if (item.state == AddState.NOT) Lp.amber else Lp.muted,
                    maxLines = 3,
                )
            },
            trailing = trailing,
        )
    }
}

/**
 * Any id not listed falls back to the mail icon; for example, "xyz" maps to LpIcons.mail.
 */
private fun icon(id: String): ImageVector = when (id) {
    "connect" -> LpIcons.link
    "backupsink" -> LpIcons.drive
    "zalvotix" -> LpIcons.home
    else -> LpIcons.mail
}
