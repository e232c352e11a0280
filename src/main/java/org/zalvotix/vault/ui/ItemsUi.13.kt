package org.zalvotix.vault.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing

// Circular check marker.
@Composable
fun RoundCheck(checked: Boolean) {
    // When checked, fill and ring share the cyan, so the border merges into a solid disc.
    Box(
        modifier = Modifier.size(22.dp).clip(CircleShape)
            .background(if (checked) Lp.cyan else Color.Transparent)
            .border(2.dp, if (checked) Lp.cyan else Lp.faint, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Icon(LpIcons.check, "Selected", Modifier.size(14.dp), tint = Color.White)
    }
}

// Action bar that slides in while items are being selected.
@Composable
fun SelectBar(m: VaultModel, v: ServerView, delete: () -> Unit, move: () -> Unit) {
    // The lambda gets the bar's full height, so it enters from and leaves by sliding exactly its
    // own height below, combined with a fade.
    AnimatedVisibility(
        visible = v.selecting,
        enter = slideInVertically { it } + fadeIn(),
        exit = slideOutVertically { it } + fadeOut(),
    ) {
        val n = v.selected.size
        Row(
            Modifier.fillMaxWidth().background(Lp.night)
                .padding(horizontal = Spacing.pagePadding, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets Delete take all width the Move button leaves; Move keeps its natural
            // size.
            PillButton(
                label = if (n == 0) "Delete" else "Delete $n",
                icon = LpIcons.trash,
                onClick = delete,
                modifier = Modifier.weight(1f),
                style = PillStyle.DANGER,
                enabled = n > 0 && !m.busy,
            )
            PillButton(
                label = "Move to folder",
                icon = LpIcons.folder,
                onClick = move,
                modifier = Modifier,
                style = PillStyle.PRIMARY,
                enabled = n > 0 && !m.busy,
            )
        }
    }
}
