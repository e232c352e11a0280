package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.LoadingDot
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.iconBoxFill

@Composable
fun AutoLockScreen(m: VaultModel) {
    var menu by remember { mutableStateOf(false) }
    VaultPage("Auto-lock", "Locks itself when unused", LpIcons.clock, { m.go(Screen.Settings) }) {
        val minutes = m.autoLockMinutes
        // Zero minutes means auto-lock is off. Any other count is turned into words and lowercased
        // to fit mid-sentence.
        StatusCard(
            Tone.GOOD,
            if (minutes == 0) "Stays unlocked until LibreVault closes or the computer restarts"
            else "Locks after ${AutoLock.words(minutes).lowercase()} of no use",
            "The ZalvoTix app asking for something does not count as use.",
            LpIcons.lock,
        )
        VCard { AutoLockMenu(menu, m) }
    }
}

/** One status row on a tinted card: an icon, a title and an optional caption. The optional
 *  end slot rides inline with the title, or on its own full-width line when
 *  [extraFullWidth] is set. */
@Composable
fun StatusRow(
    color: Color,
    icon: ImageVector,
    title: String,
    subtitle: String?,
    loading: Boolean = false,
    extraFullWidth: Boolean = false,
    extra: (@Composable (Modifier) -> Unit)? = null,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .iconBoxFill(color, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The icon has no content description because the title beside it carries the meaning.
            Icon(icon, null, Modifier.size(22.dp), tint = color)
            Spacer(Modifier.width(12.dp))
            // Weight 1 gives the title block all leftover width, which pushes the loading dot and
            // any inline extra to the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(title, color = Lp.strong, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                if (subtitle != null) Text(subtitle, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            if (loading) {
                Spacer(Modifier.width(8.dp))
                LoadingDot()
            }
            // The inline extra gets a bare Modifier, so it keeps its own size beside the title.
            if (extra != null && !extraFullWidth) {
                Spacer(Modifier.width(8.dp))
                extra(Modifier)
            }
        }
        // The full-width slot is a second child of the outer Column, so it drops below the icon
        // row with the same 8dp gap and receives a fillMaxWidth modifier.
        if (extra != null && extraFullWidth) extra(Modifier.fillMaxWidth())
    }
}
