package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.bank.KeyRole

// Leading badge of a key row: amber alert for unverified keys, muted icon for
// unneeded keys, a green check for all others.
@Composable
fun KeyMark(role: KeyRole, vector: ImageVector) {
    // Every role other than these two, including any added later, falls to the green check; all
    // three badges share 40.dp so rows line up.
    when (role) {
        KeyRole.UNKNOWN -> IconBadge(LpIcons.alert, Lp.Amber, 40.dp)
        // Only this branch shows the key's own icon; the others ignore vector.
        KeyRole.NOT_NEEDED -> IconBadge(vector, Lp.Muted, 40.dp)
        else -> Box(Modifier.size(40.dp).clip(CircleShape).background(Lp.Green), contentAlignment = Alignment.Center) { Icon(LpIcons.check, "Fine", Modifier.size(22.dp), tint = Color.White) }
    }
}

// Unneeded keys are drawn faded; the whole row opens the key.
@Composable
private fun KeyRowBox(line: KeyLine, function: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners, and the
    // 0.6 alpha also fades the badge.
    EntryBox(
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .alpha(if (line.role == KeyRole.NOT_NEEDED) 0.6f else 1f)
            .clickable(onClickLabel = "Open ${line.name}", role = Role.Button, onClick = function),
        compact = false
    ) {
        // The trailing slot stays empty; opening the key is handled by the enclosing box.
        RowLayout(
            false,
            true,
            { KeyMark(line.role, line.icon) },
            { Column { Text(line.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium); Row { Tag(line.kindTag, line.tagColor); Text("  " + line.kindLabel, color = Lp.Muted, fontSize = 12.sp) } } },
            { _ -> }
        )
    }
}
