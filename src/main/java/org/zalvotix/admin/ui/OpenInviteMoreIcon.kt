/*
 * Draws a muted 22dp "more" icon for an open invite, with the invitee named in its content
 * description, and takes the caller's tap handling as a modifier.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.health.People

@Composable
private fun OpenInviteMoreIcon(inv: People.OpenInvite, tap: Modifier) {
    Icon(
        LpIcons.moreH,
        contentDescription = "More for ${inv.person}",
        modifier = Modifier.size(22.dp).then(tap),
        tint = Lp.muted,
    )
}
