/*
 * Draws one vault item as a tappable row: a round badge of initials, the item's name above a
 * single detail line, and a trailing chevron. The whole row takes the click. Avatar draws the
 * badge from the letters that the initials extension takes from the item's name.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.VaultItem
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.ConfirmDialog
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.LibreAdminTheme
import org.zalvotix.admin.ui.LoadingDot
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpDialog
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.admin.ui.NebulaBackground
import org.zalvotix.admin.ui.StepPalette
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.StatusCard
import org.zalvotix.admin.ui.Tone
import org.zalvotix.admin.ui.StepType
import org.zalvotix.admin.ui.iconBoxFill
import org.zalvotix.admin.vpn.VaultLinkServer
import org.zalvotix.vault.core.Access
import org.zalvotix.vault.core.Kept

/**
 * A private row, so only code in this file can place it; onClick runs for a tap anywhere on the
 * row.
 */
@Composable
private fun EntryCard(item: VaultItem, onClick: () -> Unit) {
    // Modifier order matters here: clip comes before background and clickable, so both the fill
    // and the tap feedback keep to the 16 dp rounded corners, and padding comes last so the 12 dp
    // inset stays inside the tappable area.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(StepPalette.surfaceAlt).clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A 42 dp badge. For a name like "bank login" the initials are "BL"; a name made only of
        // spaces gives an empty badge, since the blank parts are filtered out.
        Avatar(item.initials, 42.dp, StepPalette.primary)
        // weight(1f) gives the text column all the width the badge and chevron leave, so long text
        // ends in an ellipsis instead of pushing the chevron off the row.
        Column(Modifier.weight(1f)) {
            // The name is held to one line and cut at the end with an ellipsis.
            Text(item.name, style = StepType.title.copy(fontSize = 15.sp), color = StepPalette.ink, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Falls back from username to URL to note; ifBlank also skips whitespace-only values,
            // so one line always shows the first non-blank of the three.
            Text((item.username.ifBlank { item.uri.ifBlank { item.notes } }), style = StepType.body, color = StepPalette.inkFaint, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        // With a null content description, accessibility services treat the chevron as decoration
        // and skip it.
        Icon(LpIcons.Chevron, null, tint = StepPalette.inkFaint, modifier = Modifier.size(18.dp))
    }
}

/** Up to two letters for an item's badge: the first of each of the first two words of its name. */
private val VaultItem.initials: String
    get() = name.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() }

/** A round badge in [color] with [text] (an item's initials) in it. */
@Composable
internal fun Avatar(text: String, size: Dp, color: Color) {
    // clip comes before background, so the fill is round; the text stays centred whatever size is
    // passed.
    Box(Modifier.size(size).clip(CircleShape).background(color), contentAlignment = Alignment.Center) {
        // The text is neither cut nor shrunk to fit the circle, so it suits short texts such as
        // two initials.
        Text(text, color = Color.White, style = StepType.body)
    }
}
