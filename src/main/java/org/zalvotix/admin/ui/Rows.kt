package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon

/**
 * A row of a page: a tile in [tone] (or the caller's [lead]), a title, a faint line and tag
 * chips, and [end] at the end; tapping runs [onClick] (or a trailing lambda). Screens name the
 * line [body]/[caption]/[detail]/[sub]/[note], the tone [stylePair], the tags [badges], the
 * end [action]/[trailing] and the lead [leading]/[logo]. [large] gives it more air,
 * [showChevron] an arrow at the end, and [tappable] false keeps it from taking taps. [text] is
 * another name for the title; [accent] washes the tile in a colour of its own, [destructive]
 * in red.
 */
@Composable
fun PageRow(
    icon: ImageVector?,
    title: String = "",
    subtitle: String? = null,
    tone: TileTone = TileTone.BLUE,
    tags: List<Pair<String, Color>> = emptyList(),
    action: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
    dense: Boolean = false,
    end: (@Composable () -> Unit)? = action,
    lead: (@Composable () -> Unit)? = null,
    body: String? = subtitle,
    caption: String? = body,
    detail: String? = caption,
    sub: String? = detail,
    note: String? = sub,
    stylePair: TileTone = tone,
    badges: List<Pair<String, Color>> = tags,
    trailing: (@Composable () -> Unit)? = end,
    text: String = title,
    accent: Color? = null,
    destructive: Boolean = false,
    leading: (@Composable () -> Unit)? = lead,
    logo: (@Composable () -> Unit)? = leading,
    large: Boolean = false,
    showChevron: Boolean = false,
    tappable: Boolean = true,
    content: (@Composable ColumnScope.() -> Unit)? = null,
    open: (() -> Unit)? = null,
) {
    val tap = (open ?: onClick)?.takeIf { tappable }
    Column(
        Modifier.fillMaxWidth()
            .then(if (tap != null) Modifier.clickable(role = Role.Button, onClick = tap) else Modifier)
            .padding(vertical = if (dense) 6.dp else if (large) 14.dp else 10.dp),
    ) {
        val tone = if (destructive) TileTone.RED else stylePair
        val lead = logo ?: accent?.let { tint -> { IconBadge(icon ?: LpIcons.infoCircle, tint, 40.dp) } }
        PageRowBody(lead, icon ?: LpIcons.infoCircle, tone, text, note, badges, false) {
            when {
                trailing != null -> trailing()
                showChevron -> androidx.compose.material3.Icon(LpIcons.chevronRight, null, tint = Lp.faint)
            }
        }
        if (content != null) Column(Modifier.padding(top = 8.dp), content = content)
    }
}

/**
 * A list row: a divider above unless [first], an icon badge in [tint], the row's [content]
 * (or [headline] over [supporting]) and [trailing] at the end. Screens name the same parts
 * [iconTint]/[iconColor]/[tone], [isFirst]/[showDivider] (or [divider], the other way round), [action]/[trail], [main]/[lead]/
 * [body]/[details] and [leadingIcon].
 */
@Composable
fun ListRowItem(
    icon: ImageVector? = null,
    tint: Color = Lp.cyan,
    first: Boolean = false,
    trailing: (@Composable () -> Unit)? = null,
    iconTint: Color = tint,
    iconColor: Color = iconTint,
    tone: Color = iconColor,
    isFirst: Boolean = first,
    showDivider: Boolean = isFirst,
    divider: Boolean = !showDivider,
    action: (@Composable () -> Unit)? = trailing,
    trail: (@Composable () -> Unit)? = action,
    headline: (@Composable () -> Unit)? = null,
    supporting: (@Composable () -> Unit)? = null,
    leadingIcon: ImageVector? = icon,
    main: (@Composable ColumnScope.() -> Unit)? = null,
    lead: (@Composable ColumnScope.() -> Unit)? = main,
    body: (@Composable ColumnScope.() -> Unit)? = lead,
    details: (@Composable ColumnScope.() -> Unit)? = body,
    content: (@Composable ColumnScope.() -> Unit)? = details,
) {
    Column(Modifier.fillMaxWidth()) {
        if (divider) HorizontalDivider(color = Lp.cardBorder)
        Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            if (leadingIcon != null) {
                IconBadge(leadingIcon, tone, 36.dp)
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) {
                headline?.invoke()
                supporting?.invoke()
                content?.invoke(this)
            }
            if (trail != null) {
                Spacer(Modifier.width(8.dp))
                trail()
            }
        }
    }
}

/**
 * A row of three slots: [leading], [center] taking the room left (its texts stacked), and [trailing]; [stacked]
 * puts the trailing slot under the centre, [spaceBetween] pushes it to the far end. [icon],
 * [content]/[text] and [chip] are other names for the slots.
 */
@Composable
fun RowLayout(
    stacked: Boolean = false,
    spaceBetween: Boolean = true,
    leading: (@Composable () -> Unit)? = null,
    center: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    interactive: Boolean = false,
    icon: (@Composable () -> Unit)? = leading,
    content: (@Composable () -> Unit)? = center,
    text: (@Composable () -> Unit)? = content,
    chip: (@Composable () -> Unit)? = trailing,
) {
    Column(Modifier.fillMaxWidth().padding(vertical = if (interactive) 4.dp else 0.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = if (spaceBetween) Arrangement.SpaceBetween else Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (icon != null) {
                icon()
                Spacer(Modifier.width(12.dp))
            }
            Column(Modifier.weight(1f)) { text?.invoke() }
            if (!stacked && chip != null) {
                Spacer(Modifier.width(8.dp))
                chip()
            }
        }
        if (stacked && chip != null) {
            Spacer(Modifier.height(8.dp))
            chip()
        }
    }
}

/**
 * A choice among several: a radio mark, the [title] and a faint [subtitle]; tapping runs
 * [onClick] (or [onSelect], or a trailing lambda). [server] and [icon] add its mark.
 */
@Composable
fun RadioRow(
    selected: Boolean,
    title: String,
    subtitle: String? = null,
    server: Server? = null,
    onClick: (() -> Unit)? = null,
    icon: ImageVector? = null,
    onSelect: (() -> Unit)? = onClick,
    pick: (() -> Unit)? = null,
) {
    val tap = pick ?: onSelect ?: {}
    Row(
        Modifier.fillMaxWidth().darkBox(selected).clickable(role = Role.RadioButton, onClick = tap)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, tap, colors = RadioButtonDefaults.colors(selectedColor = Lp.cyan, unselectedColor = Lp.faint))
        Spacer(Modifier.width(8.dp))
        if (icon != null) {
            IconBadge(icon, Lp.cyan, 32.dp)
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.strong, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
            val line = subtitle ?: server?.name
            if (!line.isNullOrBlank()) Text(line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** A plain row of a list: an optional [icon] badge, the [title] over a faint [sub] line, and
 *  [trailing] at the end. */
@Composable
fun ListRow(
    title: String,
    sub: String? = null,
    icon: ImageVector? = null,
    trailing: (@Composable RowScope.() -> Unit)? = null,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        if (icon != null) {
            IconBadge(icon, Lp.cyan, 32.dp)
            Spacer(Modifier.width(12.dp))
        }
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.strong, style = MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold))
            if (!sub.isNullOrBlank()) Text(sub, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        if (trailing != null) {
            Spacer(Modifier.width(8.dp))
            Row(verticalAlignment = Alignment.CenterVertically, content = trailing)
        }
    }
}

/**
 * A row that picks one of [options]: [icon], an optional [prefix] word and the current option in
 * an [OptionPicker] pill whose sheet is titled [label]. [showing] marks the pick as a live filter
 * of what the page shows: its pill is drawn in the accent.
 */
@Composable
fun <T> DropRow(
    icon: ImageVector,
    prefix: String?,
    label: String,
    options: List<PickOption<T>>,
    current: T,
    onSelect: (T) -> Unit,
    showing: Boolean = false,
) {
    Row(Modifier.fillMaxWidth().heightIn(min = minTouch), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(18.dp), Lp.muted)
        Spacer(Modifier.width(8.dp))
        if (prefix != null) {
            Text(prefix, color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.width(8.dp))
        }
        OptionPicker(label, options, current, onSelect, color = if (showing) Lp.cyan else null)
    }
}

/** A quiet row that adds something: a plus and the [text] in the accent, on a dashed-feel inset. */
@Composable
fun QuietAddRow(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier.insetGlass().clickable(role = Role.Button, onClick = onClick)
            .heightIn(min = minTouch).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(LpIcons.plus, null, Modifier.size(16.dp), Lp.cyan)
        Spacer(Modifier.width(8.dp))
        Text(text, color = Lp.cyan, style = MaterialTheme.typography.bodyMedium)
    }
}
