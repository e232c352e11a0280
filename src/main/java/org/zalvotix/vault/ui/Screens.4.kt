package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LoadingDot
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.iconBoxFill
import org.zalvotix.vault.core.Access

/**
 * One row per server: icon, name and detail, then a pill action, a loading dot or nothing, and an
 * optional hide button. When onAction is set, tapping anywhere on the row runs the same action as
 * the pill.
 */
@Composable
private fun ServerStrip(
    name: String,
    detail: String,
    dot: Color,
    actionLabel: String?,
    onAction: (() -> Unit)?,
    onDismiss: (() -> Unit)? = null,
) = Row(
    modifier = Modifier.fillMaxWidth().iconBoxFill(dot, RoundedCornerShape(16.dp))
        .then(if (onAction != null) Modifier.clickable(onClick = onAction) else Modifier)
        .padding(horizontal = 12.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    ProductIcon("zalvotix", 28.dp)
    Spacer(Modifier.width(12.dp))
    // Takes the width left over, so the pill and hide button stay at the right edge and long text
    // is cut to its line limits.
    Column(modifier = Modifier.weight(1f)) {
        Text(name, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold), color = Lp.strong, maxLines = 1)
        Text(detail, style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 2)
    }
    Spacer(Modifier.width(8.dp))
    // A label without an action, or an action without a label, shows no pill.
    if (actionLabel != null && onAction != null) {
        PillButton(
            text = actionLabel,
            icon = null,
            onClick = onAction,
            modifier = Modifier,
            style = if (dot == Lp.green) PillStyle.POSITIVE else PillStyle.PRIMARY,
            compact = true,
        )
    } else if (actionLabel == null && onAction == null && dot == Lp.cyan) {
        // The dot shows only when there is no action at all and the colour is cyan.
        LoadingDot()
    }
    if (onDismiss != null) {
        Box(
            modifier = Modifier.size(36.dp).clip(RoundedCornerShape(10.dp))
                .clickable(onClickLabel = "Hide this", role = Role.Button, onClick = onDismiss),
            contentAlignment = Alignment.Center,
        ) { Icon(LpIcons.x, contentDescription = "Hide this", modifier = Modifier.size(18.dp), tint = Lp.faint) }
    }
}

/**
 * The headline is the worst thing anywhere, or the loading state while servers
 * are still loading and none has reported its access yet.
 */
private fun worst(views: List<ServerView>): Triple<Tone, String, String> {
    // Still loading and no server has reported its access yet.
    if (views.any { it.loading } && views.all { it.access == null }) return Triple(
        Tone.PLAIN,
        "Opening your vault…",
        "",
    )
    // Checks run in priority order and the first group that has any server wins, so a server
    // waiting for its password outranks one that can't be reached. Only the first name is shown;
    // three waiting servers give "2 more".
    val waiting = views.filter { it.access is Access.NeedsPassword || it.access is Access.NeedsCode }
    if (waiting.isNotEmpty()) return Triple(
        Tone.WARN,
        "${waiting.first().name} needs its password",
        if (waiting.size > 1) "${waiting.size - 1} more" else "Open it and type its vault password",
    )
    val problem = views.filter { it.access is Access.Problem || it.access is Access.NotInvited }
    if (problem.isNotEmpty()) return Triple(
        Tone.WARN,
        "Can't open ${problem.first().name}'s vault",
        if (problem.size > 1) "${problem.size - 1} more" else "Open it to see why",
    )
    val unlinked = views.filter { it.access is Access.WaitingForAccount }
    if (unlinked.isNotEmpty()) return Triple(
        Tone.PLAIN,
        "Waiting for ${unlinked.first().name} to say which vault account is yours",
        "This happens by itself once the ZalvoTix app has asked it",
    )
    // The offline flag and an Unreachable access count alike.
    val offline = views.filter { it.offline || it.access is Access.Unreachable }
    if (offline.isNotEmpty()) return Triple(
        Tone.WARN,
        "Can't reach ${offline.first().name}",
        offline.first().viaCopy?.let { "Showing the copy on $it" } ?: "Showing your offline copy",
    )
    val busy = views.filter { it.waiting > 0 }
    if (busy.isNotEmpty()) return Triple(
        Tone.PLAIN,
        "Saving to ${busy.first().name}…",
        "Your changes go up by themselves",
    )
    // An empty list also lands here, because nothing is loading and every filter comes back empty.
    return Triple(Tone.GOOD, "Your vault is up to date", "Every server's vault is saved and was refreshed just now.")
}
