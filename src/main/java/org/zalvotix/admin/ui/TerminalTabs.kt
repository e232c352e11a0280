/*
 * Draws the terminal part of the admin screen: the chips that stand for terminal tabs, a note
 * strip, and the pane that hosts one tab's session. TabChip takes its look from BrandSkin art when
 * a skin is present and from Lp and Skin colours otherwise, and puts the close inside the chip as
 * its own clickable. TerminalPane stacks the note, the session in all remaining height and, once
 * the tab has ended, a banner whose button passes the tab's id to Controller.closeTab.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.TermTab

/**
 * A terminal tab's chip: icon and title, and its own close when one is given.
 */
@Composable
fun TabChip(
    text: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    onClose: (() -> Unit)?,
    faint: Boolean = false,
) {
    // The chip is a row with the tab role; the close sits on it as a separate
    // round clickable.
    val shape = RoundedCornerShape(12.dp)
    // Under a skin the tab takes its art, the selected tab its own image if it
    // has one.
    val skin = BrandSkin.current?.let { if (selected) it.tabSelected ?: it.tab else it.tab }
    // Skin art replaces clip, background and border together. The clickable comes before padding,
    // so the padding belongs to the tap area. End padding drops to 4.dp when a close is shown,
    // because the 28.dp close box already gives room on the right.
    Row(
        Modifier
            .height(36.dp)
            .then(
                if (skin != null) Modifier.skinArt(skin)
                else Modifier
                    .clip(shape)
                    .background(if (selected) Lp.cyanSoft else Skin.inset)
                    .border(
                        1.dp,
                        if (selected) Lp.cyan.copy(alpha = 0.55f) else Lp.cardBorder,
                        shape
                    ),
            )
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(start = 12.dp, end = if (onClose != null) 4.dp else 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, since the title beside it names the tab; the tint follows
        // selection even under a skin.
        Icon(icon, null, Modifier.size(16.dp),
            tint = if (selected) Lp.cyan else Lp.muted)
        Spacer(Modifier.width(8.dp))
        // A skin's text colour wins; if there is no skin, or the skin has no text colour, faint
        // picks Lp.faint over Lp.ink. One line at most 180.dp wide keeps long titles from widening
        // the chip.
        Text(
            text,
            color = skin?.text ?: if (faint) Lp.faint else Lp.ink,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            maxLines = 1,
            modifier = Modifier.widthIn(max = 180.dp),
        )
        // A null onClose hides the close and keeps the 12.dp end padding.
        if (onClose != null) {
            Spacer(Modifier.width(4.dp))
            // The 28.dp circle gives a larger tap target than the 13.dp icon, and clipping before
            // clickable keeps the ripple round.
            Box(
                Modifier
                    .size(28.dp)
                    .clip(CircleShape)
                    .clickable(onClick = onClose),
                contentAlignment = Alignment.Center,
            ) {
                // This icon stands alone, so it carries the description for screen readers.
                Icon(
                    LpIcons.x, "Close the terminal", Modifier.size(13.dp),
                    tint = Lp.muted
                )
            }
        }
    }
}

/**
 * Dark base of the terminal pane; TerminalMuted and the translucent strips are drawn over it.
 */
val TerminalBackground = Color(0xFF0A0F24)
// Muted text on the terminal's dark background.
val TerminalMuted = Color(0xFF9AA8C0)

/**
 * A one-line note above the terminal on what it is and how to close it.
 */
@Composable
fun TerminalNote() {
    // Translucent white lightens the strip against TerminalBackground without a second solid
    // colour.
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color(0x22FFFFFF))
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.terminal, null, Modifier.size(16.dp), tint = TerminalMuted)
        Spacer(Modifier.width(8.dp))
        Text(
            "A command line on the server. Type as if you sat at it; the x on the tab closes it.",
            color = TerminalMuted,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * The tab's session on the terminal background, under the note, with a banner
 * and a close button once the connection has ended.
 */
@Composable
fun TerminalPane(c: Controller, tab: TermTab) {
    Column(
        Modifier
            .fillMaxSize()
            .background(TerminalBackground)
    ) {
        TerminalNote()
        // weight(1f) gives the session whatever height the note and banner leave, so the banner
        // appearing shrinks the session instead of pushing it off screen.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // With no session the box stays empty but still holds its space; the settings' uiScale
            // is handed to the session's own drawing.
            tab.session?.Content(Modifier.fillMaxSize(), c.settings.uiScale)
        }
        // The banner shows only once the tab reports ended; until then the session fills the
        // space.
        if (tab.ended) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color(0x22FFFFFF))
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weighted text takes the spare width, pushing the button to the right end.
                Text(
                    "The connection ended.", Modifier.weight(1f),
                    color = TerminalMuted, style = MaterialTheme.typography.bodyMedium,
                )
                // Closing goes through the controller by id, so the pane itself keeps no close
                // state.
                PillButton(
                    text = "Close tab",
                    icon = LpIcons.x,
                    onClick = { c.closeTab(tab.id) },
                    style = PillStyle.TONAL,
                )
            }
        }
    }
}
