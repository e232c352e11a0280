/*
 * Renders server users as tappable rows, each wrapping a ListRowItem in a clipped clickable column
 * that sets hub.openUser to that user's name. UserRowLabel fills each row with a name line and a
 * summary line.
 */
package org.zalvotix.admin.ui

import androidx.compose.material3.MaterialTheme
import org.zalvotix.admin.brand.Brand
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.app.UsersHub

/**
 * Rows of the user sheet's card. Tapping a row opens that user in the hub.
 */
@Composable
internal fun ColumnScope.UsersSheetRows(
    users: List<ServerUser>, hub: UsersHub, app: String,
) {
    // Only the row at index 0 gets a divider, and an empty list draws nothing.
    users.forEachIndexed { i, u ->
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { hub.openUser = u.name }) {
            // A uid of 0 picks the shield icon, and locked users get the muted tint instead of
            // cyan.
            ListRowItem(
                icon = if (u.uid == 0) LpIcons.shield else LpIcons.user,
                tint = if (u.locked) Lp.muted else Lp.cyan,
                divider = i == 0,
                trailing = {},
                content = { UserRowLabel(u, app) },
            )
        }
    }
}

/** One login's name, marked when it is the app's own, then its role and keys. */
@Composable
private fun UserRowLabel(u: ServerUser, app: String) {
    // The brand suffix appears only when the login name equals app exactly.
    OneLine(u.name + if (u.name == app) " · ${Brand.name}" else "", MaterialTheme.typography.bodyMedium)
    // listOfNotNull drops the absent parts, so an unlocked non-admin shows only the plural key
    // count.
    OneLine(
        listOfNotNull(if (u.admin) "Admin" else null, plural(u.keys.size, "key"), if (u.locked) "Locked" else null).joinToString(" · "),
        MaterialTheme.typography.bodySmall,
    )
}
