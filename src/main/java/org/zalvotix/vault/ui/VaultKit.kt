package org.zalvotix.vault.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.IconBadge
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpCard
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.TouchIconButton
import org.zalvotix.admin.ui.chipFill
import org.zalvotix.admin.ui.chipInk
import org.zalvotix.admin.ui.Look
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.secondaryFill
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.CompositionLocalProvider
import org.zalvotix.admin.ui.iconBoxFill
import org.zalvotix.admin.ui.LpField
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

/** A card of the vault's pages. */
@Composable
fun VCard(content: @Composable ColumnScope.() -> Unit) {
    LpCard(content = content)
}

/**
 * A note in a vault card: an icon in [tint] and the [text]. [strong] writes it in ink rather
 * than the tint, [dim] fades it, [wrap] (or [adaptive]) lets it run over several lines.
 * [boxed]/[outlined]/[inCard] put it on a wash of its tint. [note], [tone] and [muted] are other
 * names for the text, the tint and [dim].
 */
@Composable
fun Note(
    text: String = "",
    icon: ImageVector = LpIcons.infoCircle,
    tint: Color = Lp.muted,
    wrap: Boolean = true,
    adaptive: Boolean = false,
    strong: Boolean = false,
    dim: Boolean = false,
    note: String = text,
    tone: Color = tint,
    muted: Boolean = dim,
    boxed: Boolean = false,
    outlined: Boolean = boxed,
    inCard: Boolean = outlined,
) {
    Row(
        Modifier.fillMaxWidth().alpha(if (muted) 0.7f else 1f)
            .then(if (inCard) Modifier.chipFill(tone, org.zalvotix.admin.ui.Skin.panel).padding(10.dp) else Modifier),
        verticalAlignment = Alignment.Top,
    ) {
        Icon(icon, null, tint = tone, modifier = Modifier.padding(top = 1.dp).size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(
            note, color = if (strong) Lp.ink else tone, style = MaterialTheme.typography.bodySmall,
            maxLines = if (wrap || adaptive) Int.MAX_VALUE else 1,
        )
    }
}

/**
 * A warning in [color] on its own wash. [compact] trims its air, [inCard]/[standalone] say
 * where it sits, [prominent] makes it larger.
 */
@Composable
fun Warn(
    text: String,
    color: Color = Lp.amber,
    compact: Boolean = false,
    inCard: Boolean = false,
    prominent: Boolean = false,
    standalone: Boolean = !inCard,
) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = if (standalone && !compact) 4.dp else 0.dp)
            .chipFill(color, org.zalvotix.admin.ui.Skin.panel)
            .padding(horizontal = 12.dp, vertical = if (compact) 6.dp else 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val ink = chipInk(color, Look.palette)
        Icon(LpIcons.warn, null, tint = ink, modifier = Modifier.size(if (prominent) 22.dp else 16.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = ink, style = if (prominent) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall)
    }
}

/**
 * A vault row: a divider above unless [first], an icon badge in [color], a [title] over a faint
 * [sub], [trailing] at the end and [content] under it; tapping runs [onClick]. [sub3] lets the
 * line run to three lines, [isLocked] dims a row that needs the vault open, [extra] sits under
 * the line, [danger] paints it red and [dim] fades it. Screens name the colour [accent]/[tone]/
 * [iconTint]/[tint], the line [subtitle]/[subline]/[desc]/[detail], the end [trail]/[tail]/
 * [action]/[actions]/[badge], the first row [primary]/[bordered], and the fading [enabled]/
 * [disabled].
 */
@Composable
fun Row1(
    icon: ImageVector?,
    color: Color = Lp.cyan,
    title: String = "",
    sub: String? = null,
    first: Boolean = false,
    onClick: (() -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    accent: Color = color,
    tone: Color = accent,
    iconTint: Color = tone,
    tint: Color = iconTint,
    subtitle: String? = sub,
    subline: String? = subtitle,
    desc: String? = subline,
    detail: String? = desc,
    sub3: Boolean = false,
    isLocked: Boolean = false,
    extra: (@Composable () -> Unit)? = null,
    trail: (@Composable () -> Unit)? = trailing,
    tail: (@Composable () -> Unit)? = trail,
    action: (@Composable () -> Unit)? = tail,
    actions: (@Composable () -> Unit)? = action,
    badge: (@Composable () -> Unit)? = actions,
    primary: Boolean = first,
    bordered: Boolean = primary,
    enabled: Boolean = true,
    disabled: Boolean = !enabled,
    dim: Boolean = disabled,
    danger: Boolean = false,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Column(Modifier.fillMaxWidth().alpha(if (dim) 0.5f else 1f)) {
        if (!bordered) HorizontalDivider(color = Lp.cardBorder)
        Row(
            Modifier.fillMaxWidth()
                .then(if (onClick != null) Modifier.clickable(enabled = !disabled, role = Role.Button, onClick = onClick) else Modifier)
                .alpha(if (isLocked) 0.6f else 1f)
                .padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                IconBadge(icon, if (danger) Lp.red else tint, 36.dp)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, color = if (danger) Lp.redText else Lp.strong, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                if (!detail.isNullOrBlank()) {
                    Text(detail, color = Lp.faint, style = MaterialTheme.typography.bodySmall, maxLines = if (sub3) 3 else 2)
                }
                extra?.invoke()
            }
            if (badge != null) {
                Spacer(Modifier.width(8.dp))
                badge()
            }
        }
        if (content != null) Column(Modifier.padding(bottom = 10.dp), content = content)
    }
}

/**
 * A vault page: a head with a back arrow, the [title] (under [parent] when set) and a
 * [subtitle], [actions] at its end and [selection] under it, then the scrolling [content] no
 * wider than [maxWidth]. Screens name the subtitle [serverName]/[screenName]/[kicker]/
 * [eyebrow], the back [back]/[onBackToServer] and the icon [titleIcon].
 */
@Composable
fun VaultPage(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    onBack: (() -> Unit)? = null,
    actions: (@Composable RowScope.() -> Unit)? = null,
    serverName: String? = subtitle,
    screenName: String? = serverName,
    kicker: String? = screenName,
    eyebrow: String? = kicker,
    back: (() -> Unit)? = onBack,
    onBackToServer: (() -> Unit)? = back,
    parent: String? = null,
    titleIcon: ImageVector? = icon,
    onTitleClick: (() -> Unit)? = null,
    maxWidth: Dp = 720.dp,
    selection: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            if (onBackToServer != null) TouchIconButton(onBackToServer) { Icon(LpIcons.arrowLeft, "Back", tint = Lp.ink) }
            if (titleIcon != null) {
                IconBadge(titleIcon, Lp.cyan, 36.dp)
                Spacer(Modifier.width(10.dp))
            }
            Column(
                Modifier.weight(1f)
                    .then(if (onTitleClick != null) Modifier.clickable(role = Role.Button, onClick = onTitleClick) else Modifier),
            ) {
                if (!parent.isNullOrBlank()) Text(parent, color = Lp.faint, style = MaterialTheme.typography.labelSmall)
                Text(title, color = Lp.strong, maxLines = 1,
                    style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
                if (!eyebrow.isNullOrBlank()) Text(eyebrow, color = Lp.faint, maxLines = 1, style = MaterialTheme.typography.bodySmall)
            }
            if (actions != null) Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically, content = actions)
        }
        selection?.invoke()
        Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()), contentAlignment = Alignment.TopCenter) {
            Column(
                Modifier.widthIn(max = maxWidth).fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                content = content,
            )
        }
    }
}

/** A round icon button for a screen's header; shows a spinner while [busy]. */
@Composable
fun HeaderIconButton(
    icon: ImageVector,
    description: String,
    busy: Boolean = false,
    onClick: () -> Unit,
) {
    Box(
        Modifier.size(40.dp).clip(CircleShape).secondaryFill(CircleShape)
            .clickable(enabled = !busy, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = Lp.cyan, strokeWidth = 2.dp)
        else Icon(icon, description, tint = Lp.ink, modifier = Modifier.size(20.dp))
    }
}

/** The vault's call to action, as the admin's [org.zalvotix.admin.ui.PrimaryButton], spinning while [running]. */
@Composable
internal fun PrimaryButton(label: String, onClick: () -> Unit, running: Boolean = false, enabled: Boolean = true) {
    org.zalvotix.admin.ui.PrimaryButton(label, null, onClick, enabled = enabled, running = running)
}

/** The admin's [org.zalvotix.admin.ui.ConfirmDialog], as the vault's pages call it. */
@Composable
fun ConfirmDialog(title: String, body: String = "", confirm: String = "OK", onConfirm: () -> Unit, onDismiss: () -> Unit) {
    org.zalvotix.admin.ui.ConfirmDialog(title, body, confirm, onConfirm, onDismiss)
}

/** The admin's [org.zalvotix.admin.ui.LoadingLine], as the vault's pages call it. */
@Composable
fun LoadingLine(text: String, wide: Boolean = false) {
    org.zalvotix.admin.ui.LoadingLine(text, wide)
}

/** The admin's status [org.zalvotix.admin.ui.Pill], as the vault's pages call it. */
@Composable
internal fun Pill(text: String, style: PillStyle) {
    org.zalvotix.admin.ui.Pill(text, style = style)
}

// The capitalised theme colours, as the vault's pages name them.
val Lp.Cyan: Color get() = Lp.cyan
val Lp.Muted: Color get() = Lp.muted
val Lp.Ink: Color get() = Lp.ink
val Lp.Green: Color get() = Lp.green
val Lp.Red: Color get() = Lp.red

/** A rounded square in a wash of [color] that holds an icon or a picture; icons in it take [color]. */
@Composable
fun IconTile(color: Color = Lp.cyan, content: @Composable () -> Unit) {
    Box(
        Modifier.size(40.dp).iconBoxFill(color, RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.Center,
    ) {
        CompositionLocalProvider(LocalContentColor provides color) { content() }
    }
}

/** The dot of a one-of-many choice: filled when [selected]. */
@Composable
fun RadioDot(selected: Boolean) {
    Box(
        Modifier.size(20.dp).clip(CircleShape).border(2.dp, if (selected) Lp.cyan else Lp.muted, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        if (selected) Box(Modifier.size(10.dp).clip(CircleShape).background(Lp.cyan))
    }
}

/** The small forward chevron at the end of a row that opens a page. */
@Composable
fun FwdIcon(tint: Color = Lp.faint) {
    Icon(LpIcons.chevronRight, null, tint = tint, modifier = Modifier.size(18.dp))
}

/** The icon of a [product] of the pair ("zalvotix", "librevault", …): its own art when there is some, else a plain badge. */
@Composable
fun ProductIcon(product: String, size: Dp) {
    val art = org.zalvotix.admin.ui.PartnerIcons.bitmapOf(product)
    if (art != null) androidx.compose.foundation.Image(art, null, Modifier.size(size))
    else IconBadge(LpIcons.server, Lp.cyan, size)
}

/** A card's title under the icon of the [product] it speaks of. */
@Composable
fun ProductCardTitle(product: String, title: String, subtitle: String? = null) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        ProductIcon(product, 40.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.strong, style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
            if (!subtitle.isNullOrBlank()) Text(subtitle, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** The base spacing unit of the vault's pages, in dp. */
internal const val S = 16f

/**
 * A secret field: [value] under its [label], a [placeholder] while empty, marked wrong when [err].
 * Enter runs [onDone] when one is given.
 */
@Composable
fun KeyField(
    value: String,
    label: String,
    onChange: (String) -> Unit,
    placeholder: String? = null,
    err: Boolean = false,
    onDone: (() -> Unit)? = null,
) {
    LpField(
        label, value, onChange, placeholder = placeholder, password = true,
        error = if (err) "The two don't match." else null,
        modifier = if (onDone == null) Modifier else Modifier.onPreviewKeyEvent {
            if (it.type == KeyEventType.KeyUp && it.key == Key.Enter) { onDone(); true } else false
        },
    )
}
