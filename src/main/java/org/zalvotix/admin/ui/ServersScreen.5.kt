package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.model.Reach

/** A chip showing how reachable a server is: a dot and a caption on the reach colour. */
@Composable
private fun StatusLine(r: Reach) {
    val (bg, txt, fg) = reachLook(r)
    Row(
        Modifier.then(chipFill(Modifier.height(chipHeight), bg)).padding(horizontal = 9.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(bg))
        Spacer(Modifier.width(6.dp))
        OneLine(txt, chipText(12.sp), fg, chipLift(Modifier))
    }
}

/** The "Show" dropdown — pick all servers or a single kind. The "some" entry
 *  only appears while the current filter is a mix of kinds. */
@Composable
fun KindDropRow(c: Controller, roles: List<Role>) {
    val current = KindFilter.current(roles, c.hiddenRoles)
    // "some" is offered only when it is the current value, so the dropdown always has an entry
    // matching the selection; "all" always comes first, then the roles in the order given.
    val options = listOf(PickOption("all", "All servers", LpIcons.Server)) +
        roles.map { PickOption(it.name, KindFilter.label(it), roleIcon(it)) } +
        if (current == "some") listOf(PickOption("some", "Some kinds", LpIcons.List)) else emptyList()
    // Picking "some" leaves hiddenRoles unchanged, because it names no single kind to derive a
    // hidden set from; every other key rebuilds the set through KindFilter.hiddenFor.
    DropRow(LpIcons.List, "Show:", "Show", options, current,
            onSelect = { k -> if (k != "some") c.hiddenRoles = KindFilter.hiddenFor(k, roles) }, showing = true)
}

/**
 * This has no else branch, so a new Role will not compile until it is given a title here and in
 * roleIcon.
 */
fun shortTitle(r: Role): String = when (r) {
    Role.ZALVOTIX -> "Portal"
    Role.BACKUP -> "Backup"
    Role.MEMBER -> "Member"
    Role.OTHER -> "Other"
}

/** The icon for a role — the white [portalMark] for the Portal, the backup mark
 *  for backups, and generic icons for the rest. */
fun roleIcon(r: Role): ImageVector = when (r) {
    Role.ZALVOTIX -> portalMark(Color.White)
    Role.BACKUP -> BackupMark
    Role.MEMBER -> LpIcons.Users
    Role.OTHER -> LpIcons.Globe
}

/** A chip with an icon and a caption, filled and captioned in the given colour. */
@Composable
private fun MarkChip(label: String, icon: ImageVector, color: Color) {
    Row(
        Modifier.then(chipFill(Modifier.height(chipHeight), color))
            .padding(start = 6.dp, end = 9.dp), verticalAlignment = Alignment.CenterVertically
    ) {
        // The content description is null because the caption beside the icon already carries the
        // meaning.
        Image(icon, null, Modifier.size(17.dp))
        Spacer(Modifier.width(5.dp))
        OneLine(label, chipText(12.sp), color, chipLift(Modifier))
    }
}
