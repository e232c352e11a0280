package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

private val PillShape = RoundedCornerShape(50)

/** The fill of a pill in [style]; the filled looks go through the skin's button art. */
private fun Modifier.pillFill(style: PillStyle): Modifier = when (style) {
    PillStyle.PRIMARY, PillStyle.FILLED -> buttonFill(PillShape)
    PillStyle.TONAL -> chipFill(Lp.accent, PillShape)
    PillStyle.OUTLINED -> secondaryFill(PillShape)
    PillStyle.DANGER -> dangerFill(PillShape)
    PillStyle.POSITIVE -> positiveFill(PillShape)
    PillStyle.WARN -> warnFill(PillShape)
}

/** The text and icon colour on a pill of [style]. */
private fun pillInk(style: PillStyle): Color = when (style) {
    PillStyle.PRIMARY, PillStyle.FILLED -> buttonInk(true)
    PillStyle.TONAL -> chipInk(Lp.accent, Look.palette)
    PillStyle.OUTLINED -> Lp.ink
    PillStyle.DANGER, PillStyle.POSITIVE, PillStyle.WARN -> Color.White
}

/**
 * The panel's button: a rounded pill with an optional leading icon. While [busy] it shows a
 * spinner and [busyLabel] and takes no taps. Screens name the same parts differently, so
 * [text], [kind]/[tone], [loading]/[working] and their labels stand for [label], [style],
 * [busy] and [busyLabel]; [onAction] stands for [onClick]. An icon-only pill is read out as
 * [desc]. [filled]/[emphasis] make it filled, [inverted] outlined; [fill]/[full] stretch it,
 * which [wrapContent] undoes. [logo] draws that company's logo in the icon's place; [run] is
 * another name for [onClick].
 */
@Composable
internal fun PillButton(
    label: String = "",
    icon: ImageVector? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    style: PillStyle = PillStyle.PRIMARY,
    enabled: Boolean = true,
    compact: Boolean = false,
    busy: Boolean = false,
    busyLabel: String? = null,
    fill: Boolean = false,
    text: String = label,
    leading: ImageVector? = icon,
    kind: PillStyle = style,
    tone: PillStyle = kind,
    loading: Boolean = busy,
    loadingText: String? = busyLabel,
    busyText: String? = loadingText,
    working: Boolean = loading,
    workingLabel: String? = busyText,
    loadingLabel: String? = workingLabel,
    opening: Boolean = working,
    openingLabel: String? = loadingLabel,
    vector: ImageVector? = leading,
    disabled: Boolean = !enabled,
    filled: Boolean = false,
    emphasis: Boolean = filled,
    inverted: Boolean = false,
    full: Boolean = fill,
    wrapContent: Boolean = !full,
    showIcon: Boolean = true,
    desc: String? = null,
    logo: String? = null,
    onAction: (() -> Unit)? = null,
    run: (() -> Unit)? = null,
) {
    val look = when {
        emphasis -> PillStyle.FILLED
        inverted -> PillStyle.OUTLINED
        else -> tone
    }
    val live = !disabled && !opening
    val ink = pillInk(look)
    Row(
        modifier
            .then(if (!wrapContent) Modifier.fillMaxWidth() else Modifier)
            .heightIn(min = if (compact) 32.dp else 44.dp)
            .alpha(if (disabled) 0.5f else 1f)
            .pillFill(look)
            .clickable(enabled = live, onClickLabel = desc, role = Role.Button) { (onAction ?: run ?: onClick)() }
            .padding(horizontal = if (compact) 12.dp else 18.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (opening) {
            CircularProgressIndicator(Modifier.size(16.dp), color = ink, strokeWidth = 2.dp)
            if (text.isNotEmpty()) Spacer(Modifier.width(8.dp))
        } else if (logo != null && showIcon) {
            ProviderLogo(logo, if (compact) 16.dp else 18.dp)
            if (text.isNotEmpty()) Spacer(Modifier.width(8.dp))
        } else if (vector != null && showIcon) {
            Icon(vector, desc, tint = ink, modifier = Modifier.size(if (compact) 16.dp else 18.dp))
            if (text.isNotEmpty()) Spacer(Modifier.width(8.dp))
        }
        if (text.isNotEmpty() || opening) Text(
            if (opening) openingLabel ?: text else text,
            color = ink, maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.SemiBold),
        )
    }
}

/** A pill holding only [icon], read out as [desc]. */
@Composable
internal fun PillButton(
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: PillStyle = PillStyle.OUTLINED,
    desc: String? = null,
) {
    PillButton("", icon, onClick, modifier, style, compact = true, desc = desc)
}

/** The one call to action of a screen: a full-width [PillStyle.PRIMARY] pill. */
@Composable
internal fun PrimaryButton(
    label: String = "",
    icon: ImageVector? = null,
    onClick: () -> Unit = {},
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    busy: Boolean = false,
    running: Boolean = busy,
    loading: Boolean = running,
    text: String = label,
) {
    PillButton(text, icon, onClick, modifier.fillMaxWidth(), PillStyle.PRIMARY, enabled, busy = loading)
}

/** [PrimaryButton] without an icon. */
@Composable
internal fun PrimaryButton(label: String, onClick: () -> Unit) {
    PrimaryButton(label, null, onClick)
}

/** The quietest action: text in the accent, with an optional [icon], and no fill or edge. */
@Composable
fun GhostButton(
    label: String,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        modifier.clip(RoundedCornerShape(50)).clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .heightIn(min = minTouch).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ink = if (enabled) Lp.cyan else Lp.faint
        if (icon != null) {
            Icon(icon, null, Modifier.size(16.dp), ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = ink, style = MaterialTheme.typography.labelLarge, maxLines = 1)
    }
}

/** The quieter action beside or below a primary one: an [PillStyle.OUTLINED] pill. */
@Composable
internal fun SecondaryButton(
    label: String,
    icon: ImageVector? = null,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    PillButton(label, icon, onClick, modifier, PillStyle.OUTLINED, enabled)
}

/** A row of [Btn]s sharing the width equally. */
@Composable
fun ButtonRow(buttons: List<Btn>, modifier: Modifier = Modifier) {
    if (buttons.isEmpty()) return
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        buttons.forEach { b ->
            PillButton(
                b.text, b.icon, b.onClick, Modifier.weight(1f), b.style, b.enabled,
                busy = b.working, busyLabel = b.workingText,
            )
        }
    }
}

/** A quiet text button with an optional icon, tinted [accent] (the accent by default). */
@Composable
fun LpTextButton(
    onClick: () -> Unit,
    icon: ImageVector? = null,
    accent: Color = Lp.accent,
    enabled: Boolean = true,
    tint: Color = accent,
    content: @Composable RowScope.() -> Unit,
) {
    TextButton(onClick, enabled = enabled, contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)) {
        androidx.compose.runtime.CompositionLocalProvider(
            androidx.compose.material3.LocalContentColor provides if (enabled) tint else Lp.faint,
        ) {
            if (icon != null) {
                Icon(icon, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
            }
            content()
        }
    }
}

/** A small tonal chip that does one thing, such as opening a guide. */
@Composable
fun ActionChip(label: String, icon: ImageVector?, onClick: () -> Unit) {
    Row(
        Modifier.height(chipHeight + 6.dp).chipFill(Lp.cyan).clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ink = chipInk(Lp.cyan, Look.palette)
        if (icon != null) {
            Icon(icon, null, tint = ink, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
        }
        Text(label, color = ink, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/**
 * A pill for a [PillGrid]: [text] and [icon] in [style], placed by the grid's modifier; with no
 * [onClick] it is shown but takes no taps.
 */
internal fun Pill(
    text: String,
    icon: ImageVector?,
    onClick: (() -> Unit)?,
    style: PillStyle = PillStyle.OUTLINED,
): @Composable (Modifier) -> Unit = { m ->
    PillButton(text, icon, onClick ?: {}, m, style, enabled = onClick != null)
}

/** Pills two to a row, each half the width. */
@Composable
fun PillGrid(pills: List<@Composable (Modifier) -> Unit>) {
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        pills.chunked(2).forEach { pair ->
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                pair.forEach { it(Modifier.weight(1f)) }
                if (pair.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}

/** A row that opens something: [icon], [text] in the accent and an arrow; [sub] makes it smaller. */
@Composable
fun LinkRow(icon: ImageVector, text: String, sub: Boolean = false, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(Skin.input).clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = if (sub) 6.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = Lp.cyan, modifier = Modifier.size(if (sub) 16.dp else 18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.cyan, modifier = Modifier.weight(1f),
            style = if (sub) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium)
        Icon(LpIcons.chevronRight, null, tint = Lp.faint, modifier = Modifier.size(16.dp))
    }
}

/** A full-width filled button with no icon. */
@Composable
internal fun FillButton(label: String, onClick: () -> Unit, enabled: Boolean = true) {
    PillButton(label, null, onClick, Modifier.fillMaxWidth(), PillStyle.FILLED, enabled)
}

/** A small round icon button read out as [description]; a spinner while [busy]. */
@Composable
fun RoundIconButton(icon: ImageVector, description: String, busy: Boolean = false, onClick: () -> Unit) {
    TouchIconButton(onClick, 40.dp) {
        if (busy) LoadingDot(18.dp) else Icon(icon, description, tint = Lp.ink, modifier = Modifier.size(20.dp))
    }
}

/** A status pill: [text] on a wash of [tint], brighter when [on]. */
@Composable
internal fun Pill(text: String, tint: Color = Lp.muted, on: Boolean = true, style: PillStyle? = null) {
    val shown = if (style == PillStyle.OUTLINED) Lp.muted else tint
    Box(
        Modifier.height(chipHeight).alpha(if (on) 1f else 0.7f).chipFill(shown).padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = chipInk(shown, Look.palette), style = MaterialTheme.typography.labelSmall, maxLines = 1) }
}

/** A small (i) that opens a sheet with [title] and [body]; [guide] adds a line under it. */
@Composable
fun InfoButton(title: String = "", body: String = "", guide: String? = null, text: String = body) {
    var open by remember { mutableStateOf(false) }
    TouchIconButton({ open = true }, 36.dp) {
        Icon(LpIcons.infoCircle, title, tint = Lp.faint, modifier = Modifier.size(18.dp))
    }
    if (open) LpDialog(title, onDismiss = { open = false }, actions = null) {
        Text(text, color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        if (!guide.isNullOrBlank()) {
            VSpace(8)
            Text(guide, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}
