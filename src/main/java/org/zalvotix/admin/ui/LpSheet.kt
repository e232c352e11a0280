/*
 * Shows a modal sheet: LpSheet opens a LookDialog without the platform's default width, fills it
 * with a box that turns any tap into onClose, and hands every slot to lpSheetBody. lpSheetBody
 * reads that box's maxWidth and maxHeight to size and place one column, which holds a head row,
 * the scrolling content and an optional footer. The same onClose goes to the dialog, to the tap
 * handler on the dim and to the ✕ button, while the back arrow calls onBack instead.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.bank.PubKey
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server

/**
 * The full-screen dialog sheet shared by the login screens: title, optional back arrow,
 * actions, icon and the content column.
 */
@Composable
fun LpSheet(
    title: String,
    subtitle: String?,
    onClose: () -> Unit,
    onBack: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = {},
    icon: ImageVector? = null,
    lead: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // With usePlatformDefaultWidth off, the content is sized against the window rather than the
    // platform's dialog width, which the edge-to-edge bottom sheet of the narrow layout needs.
    LookDialog(
        onClose,
        DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        // Tap the dim around the sheet to close.
        LookBoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures { onClose() } },
        ) {
            // lpSheetBody extends BoxWithConstraintsScope, so its maxWidth and maxHeight are the
            // space this full-size box was given.
            lpSheetBody(onBack, footer, lead, icon, actions, onClose, title, subtitle, content)
        }
    }
}

/**
 * The sheet itself, in the box that knows its width: below 600dp it rises from the bottom with only
 * its top corners rounded; wider, it is a card rounded on all four corners. A head with the back
 * arrow, the icon or [lead], the title, [actions] and ✕; then the content in one scroll; then the
 * footer. Taps on the sheet stay on it, so only the dim around it closes.
 */
@Composable
private fun BoxWithConstraintsScope.lpSheetBody(
    onBack: (() -> Unit)?,
    footer: (@Composable () -> Unit)?,
    lead: (@Composable () -> Unit)?,
    icon: ImageVector?,
    actions: (@Composable RowScope.() -> Unit)?,
    onClose: () -> Unit,
    title: String,
    subtitle: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Example: a 411dp-wide window gives wide = false, so the sheet spans all 411dp at the bottom;
    // an 800dp window gives a centred card capped at 560dp.
    val wide = maxWidth >= 600.dp
    val shape = if (wide) RoundedCornerShape(20.dp) else RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp)
    val scroll = rememberScrollState()
    // Text and icons inside that set no colour of their own take Lp.ink.
    CompositionLocalProvider(LocalContentColor provides Lp.ink) {
        // heightIn caps the sheet at 92% of the box height, so in an 800dp box it is at most
        // 736dp, and a band of dim always stays above it to tap.
        Column(
            Modifier.align(if (wide) Alignment.Center else Alignment.BottomCenter)
                .widthIn(max = if (wide) 560.dp else maxWidth)
                .fillMaxWidth()
                .heightIn(max = maxHeight * 0.92f)
                .glass(shape)
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 8.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                // With no back arrow, a 12dp spacer keeps the icon or title off the edge.
                if (onBack != null) TouchIconButton(onBack) { Icon(LpIcons.arrowLeft, "Back", tint = Lp.ink) }
                else Spacer(Modifier.width(12.dp))
                // lead wins over icon when both are given; with neither, only the spacer sits
                // before the title.
                when {
                    lead != null -> lead()
                    icon != null -> IconBadge(icon, Lp.cyan, 36.dp)
                }
                Spacer(Modifier.width(12.dp))
                // The title column takes whatever width is left, which keeps actions and ✕ at the
                // right end.
                Column(Modifier.weight(1f)) {
                    Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                    if (!subtitle.isNullOrBlank()) Text(subtitle, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
                }
                // actions defaults to an empty block, so this slot draws nothing unless the caller
                // fills it.
                actions?.invoke(this)
                TouchIconButton(onClose) { Icon(LpIcons.x, "Close", tint = Lp.muted) }
            }
            // weight with fill = false lets short content keep its own height, while long content
            // gets only the room left under the cap and scrolls, leaving the head and footer in
            // view.
            Column(
                Modifier.weight(1f, fill = false).verticalScroll(scroll).padding(horizontal = 20.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
            if (footer != null) Box(Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 16.dp)) { footer() }
        }
    }
}
