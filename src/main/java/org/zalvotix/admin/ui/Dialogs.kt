package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The panel's dialog: a glass card with an optional icon, the [title], the [content] and a
 * row of [actions] at the bottom. [dismissible] lets a tap outside or back close it.
 * [confirm], [primary], [buttons], [footer] and [barActions] are other names screens give the
 * actions, [titleIcon]/[leadingIcon] the icon, [body] the content and [onClose] the dismissal.
 */
@Composable
fun LpDialog(
    title: String,
    onDismiss: () -> Unit = {},
    actions: (@Composable RowScope.() -> Unit)? = null,
    dismissible: Boolean = true,
    icon: ImageVector? = null,
    confirm: (@Composable RowScope.() -> Unit)? = null,
    primary: (@Composable RowScope.() -> Unit)? = null,
    buttons: (@Composable RowScope.() -> Unit)? = null,
    footer: (@Composable RowScope.() -> Unit)? = null,
    titleIcon: ImageVector? = icon,
    leadingIcon: ImageVector? = titleIcon,
    body: (@Composable ColumnScope.() -> Unit)? = null,
    onClose: () -> Unit = onDismiss,
    barActions: (@Composable RowScope.() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit = body ?: {},
) {
    val bar = actions ?: confirm ?: primary ?: buttons ?: footer ?: barActions
    Dialog(onClose, DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible)) {
        Column(
            Modifier.widthIn(max = 520.dp).fillMaxWidth().glass(Skin.card).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (leadingIcon != null) {
                    IconBadge(leadingIcon, Lp.cyan, 36.dp)
                    Spacer(Modifier.width(12.dp))
                }
                Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
            }
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
            if (bar != null) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                    verticalAlignment = Alignment.CenterVertically,
                    content = bar,
                )
            }
        }
    }
}

/** [LpDialog] as the screens that show an [illustration] call it. */
@Composable
@JvmName("LpDialogIllustrated")
fun LpDialog(
    title: String,
    onDismiss: () -> Unit,
    confirm: @Composable RowScope.() -> Unit,
    dismissible: Boolean = true,
    illustration: ImageVector,
    content: @Composable ColumnScope.() -> Unit,
) {
    LpDialog(title, onDismiss = onDismiss, actions = confirm, dismissible = dismissible, icon = illustration, content = content)
}

/** [LpDialog] whose body is [content] and whose one action is "OK", running [onConfirm]. */
@Composable
fun LpDialog(
    title: String,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
    dismissible: Boolean = true,
    onConfirm: () -> Unit,
    icon: ImageVector? = null,
) {
    LpDialog(title, onDismiss = onDismiss, actions = {
        PillButton("Not now", null, onDismiss, style = PillStyle.OUTLINED, compact = true)
        PillButton("OK", LpIcons.check, onConfirm, compact = true)
    }, dismissible = dismissible, icon = icon, content = content)
}

/** [LpDialog] as the screens that name its closing [onClose] and its actions [barActions] call it. */
@Composable
@JvmName("LpDialogWithBar")
fun LpDialog(
    title: String,
    onClose: () -> Unit,
    barActions: @Composable RowScope.() -> Unit,
    dismissible: Boolean = true,
    icon: ImageVector? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    LpDialog(title, onDismiss = onClose, actions = barActions, dismissible = dismissible, icon = icon, content = content)
}

/**
 * Asks before something is done: [title], [body] and two buttons, the confirming one labelled
 * [confirmLabel]. Screens name the same parts [message], [confirm]/[action]/[actionLabel]/
 * [holdLabel]/[confirmText], [onAction]/[onHeld] and [onCancel]/[onClose]; a trailing lambda is the dismissal.
 */
@Composable
fun ConfirmDialog(
    title: String,
    body: String = "",
    confirmLabel: String = "OK",
    onConfirm: () -> Unit = {},
    onDismiss: () -> Unit = {},
    message: String = body,
    confirm: String = confirmLabel,
    action: String = confirm,
    actionLabel: String = action,
    holdLabel: String = actionLabel,
    confirmText: String = holdLabel,
    onAction: () -> Unit = onConfirm,
    onHeld: () -> Unit = onAction,
    onCancel: () -> Unit = onDismiss,
    onClose: () -> Unit = onCancel,
    dismiss: (() -> Unit)? = null,
) {
    val close = dismiss ?: onClose
    LpDialog(title, onDismiss = close, actions = {
        PillButton("Cancel", null, close, style = PillStyle.OUTLINED, compact = true)
        PillButton(confirmText, null, onHeld, style = PillStyle.PRIMARY, compact = true)
    }) {
        if (message.isNotEmpty()) Text(message, color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A sheet that explains one choice before it is made: [paragraphs] of why, [points] each with its
 * icon, and the [buttons] for the answers. Every button closes the sheet after its own action.
 */
@Composable
fun ExplainSheet(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    paragraphs: List<String>,
    points: List<Pair<ImageVector, String>>,
    buttons: List<Btn>,
    onClose: () -> Unit,
) {
    val answers = buttons.map { b ->
        Btn(b.text, b.icon, b.style, b.enabled) { b.onClick(); onClose() }.busy(b.working, b.workingText)
    }
    LpSheet(title, subtitle, onClose = onClose, icon = icon, footer = { ButtonRow(answers) }) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            for (p in paragraphs) Text(p, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
            for ((mark, line) in points) NoteLine(line, Lp.muted, mark)
        }
    }
}
