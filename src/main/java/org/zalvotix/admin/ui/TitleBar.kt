package org.zalvotix.admin.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand

// The title bar -- the strip across the top of the window with the brand on
// the left and the window buttons (minimise, maximise, close) on the right.

// How tall the title bar is.
val TitleBarHeight = 46.dp

/** The name of the page on show, for the title bar. */
fun titleBarPage(c: Controller): String = when (val screen = c.screen) {
    // Home shows the name of the server on the page, and falls back to "Dashboard" when there is
    // none.
    Screen.Home -> c.pageServer?.name ?: "Dashboard"
    Screen.Dashboard -> "Dashboard"
    Screen.Dashboards -> "Your dashboards"
    Screen.Settings -> "Settings"
    is Screen.SettingsPage -> extSettingsOf(c, screen.page)?.title ?: pageTitle(screen.page)
    Screen.Notices -> "Notifications"
    Screen.Alerts -> "Alerts"
    is Screen.Edit -> "Edit server"
    Screen.ImportSsh -> "Import servers"
    is Screen.Rename -> "Rename"
    is Screen.MoveServer -> "Move this server"
    is Screen.RestoreServer -> "Restore a lost server"
    is Screen.DiskSpace -> "Disk space"
    is Screen.TidyBackups -> "Tidy backups"
    is Screen.DiskGrow -> "Use the new disk space"
    is Screen.ChoosePassword -> "Choose your password"
    is Screen.RenewDisk -> "Renew disk password"
    is Screen.VaultCopy -> "Vault copy"
    is Screen.VaultMove -> "Move passwords"
    is Screen.VaultJoin -> "Join your two vaults"
    is Screen.RemoveServer -> "Remove server"
    is Screen.Account -> "Account"
    // Several screens share one title here and in the lines below.
    Screen.ConnectOvh, Screen.ImportOvh -> "OVH"
    Screen.Wizard, Screen.Doors -> "Add a server"
    Screen.Providers, is Screen.ProviderConnect -> "Companies"
    is Screen.DomainView -> screen.name
    is Screen.DomainPart -> screen.name
    is Screen.DomainMove -> "Move DNS"
    Screen.DomainGuide, Screen.BuyDomain -> "Domains"
    Screen.Networks, is Screen.NetworkView, is Screen.ServerNetwork -> "Networks"
    is Screen.NeedsYou -> "Needs you"
    Screen.Invite -> "Invite someone"
    is Screen.Tool -> toolTitle(screen.tool)
    is Screen.Ext -> c.ext.page(screen.id)?.title ?: "Page"
}

/** The title bar.
 *
 * @param page the name of the page this window is on.
 * @param maximized picks the maximise button's label and glyph -- two
 *  squares to restore, one to maximise.
 */
@Composable
fun TitleBarContent(
    page: String,
    maximized: Boolean,
    onMinimize: () -> Unit,
    onMaximize: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A column with the hairline under the row.
    Column(modifier.fillMaxWidth().background(Look.palette.dim)) {

      // The row is one dp short of TitleBarHeight so that, with the 1dp hairline below it, the
      // whole bar comes to exactly TitleBarHeight.
      Row(
        Modifier
            .fillMaxWidth()
            .height(TitleBarHeight - 1.dp)
            .padding(start = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The brand, then the page this window is on.
        Logo(26)
        Spacer(Modifier.width(10.dp))
        Text(
            Brand.name,
            color = Lp.ink,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
        )
        // A faint dot with spaces, set apart from the brand and the page name.
        Text("  ·  ", color = Lp.faint, fontSize = 14.sp, maxLines = 1)
        Text(
            page,
            color = Lp.muted,
            fontSize = 14.sp,
            // A name, not a sentence -- don't let a long one push the
            // buttons off a narrow window.
            modifier = Modifier.weight(1f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )

        // Glyph kinds are 0 minimise, 1 maximise, 2 restore, and anything else close.
        WindowButton("Minimise", onMinimize) { Glyph(0, it) }
        Spacer(Modifier.width(4.dp))
        // The same callback runs in both states; only the label and glyph follow maximized.
        WindowButton(if (maximized) "Restore" else "Maximise", onMaximize) {
            Glyph(if (maximized) 2 else 1, it)
        }
        Spacer(Modifier.width(4.dp))

        // Closing is the one that loses work, so it turns red on hover.
        WindowButton("Close", onClose, danger = true) { Glyph(3, it) }
      }

        // A hairline between this bar and the page below.
        Box(
            Modifier
                .fillMaxWidth().height(1.dp).background(Lp.cardBorder)
        )
    }
}

/** One window button -- a drawn glyph, with its name given as the click
 * label and content description.
 *
 * @param label what the button does, for accessibility.
 * @param danger the close button -- painted red on hover, which is how a
 *  button that can lose work announces itself before you press it.
 */
@Composable
private fun WindowButton(
    label: String,
    onClick: () -> Unit,
    danger: Boolean = false,
    content: @Composable (Color) -> Unit,
) {
    // Remembered so the same source, and its hover state, lasts across recompositions.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Red is not a palette token: it is the close button's hover colour only.
    val fill = when {
        // Danger is tested first; otherwise the plain hover branch would catch the close button
        // too.
        danger && hovered -> Color(0xFFC8384B)
        hovered -> Lp.ink.copy(alpha = 0.14f)
        else -> Color.Transparent
    }
    // White ink on the red fill, and slightly faded ink otherwise.
    val ink = if (danger && hovered) Color.White else Lp.ink.copy(alpha = 0.86f)

    // The clip comes before the background so the hover fill takes the rounded corners. The
    // hoverable must share the remembered interaction source, or hovered never changes.
    Box(
        Modifier
            .size(width = 40.dp, height = 30.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(fill)
            .hoverable(interaction)
            .clickable(
                onClickLabel = label,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The glyph gets the ink colour, so it follows the hover state.
        content(ink)
    }
}

/** The glyph itself -- drawn, not a font character. 0 minimise, 1 maximise,
 * 2 restore, anything else close. */
@Composable
internal fun Glyph(kind: Int, color: Color) {
    // The canvas is square, so width alone sets both axes of every glyph.
    Canvas(Modifier.size(12.dp)) {
        // Shapes are in pixels. The 1px inset keeps the round caps of the 1.4dp stroke inside the
        // 12dp box.
        val w = 1.4.dp.toPx()
        val s = Stroke(width = w, cap = StrokeCap.Round)
        val width = size.width
        when (kind) {
            0 -> {
                val mid = width / 2
                drawLine(color, Offset(1f, mid), Offset(width - 1f, mid), w, StrokeCap.Round)
            }
            1 -> drawRoundRect(color, Offset(1f, 1f), Size(width - 2f, width - 2f), cornerRadius = CornerRadius(2.dp.toPx()), style = s)
            2 -> {
                // A square with the corner of a second one behind it.
                val box = width * 0.7f
                // For the restore glyph the front square takes 70% of the width and the back
                // corner shows in the rest. On a 12px canvas, box is 8.4 and off is 3.6, so the
                // front square runs from y 2.6 to 11 and the back corner's lines stop at x 11 and
                // y 8.4.
                val off = width - box
                drawRoundRect(color, Offset(1f, off - 1f), Size(box, box), cornerRadius = CornerRadius(1.5.dp.toPx()), style = s)
                val right = width - 1f
                drawLine(color, Offset(off + 1f, 1f), Offset(right, 1f), w, StrokeCap.Round)
                drawLine(color, Offset(right, 1f), Offset(right, box), w, StrokeCap.Round)
            }
            else -> {
                val end = width - 1f
                drawLine(color, Offset(1f, 1f), Offset(end, end), w, StrokeCap.Round)
                drawLine(color, Offset(end, 1f), Offset(1f, end), w, StrokeCap.Round)
            }
        }
    }
}
