package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.draw.clip

/**
 * A one-line note: an icon in [color] and the [text], with [advice] on a quieter line below.
 * [tone], [tint] and [message] are other names screens give the colour and the text.
 */
@Composable
fun NoteLine(
    text: String = "",
    color: Color = Lp.muted,
    icon: ImageVector? = LpIcons.infoCircle,
    advice: String? = null,
    tone: Color = color,
    tint: Color = tone,
    message: String = text,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        if (icon != null) {
            Icon(icon, null, tint = tint, modifier = Modifier.padding(top = 1.dp).size(16.dp))
            Spacer(Modifier.width(8.dp))
        }
        Column {
            Text(message, color = tint, style = MaterialTheme.typography.bodySmall)
            if (!advice.isNullOrBlank()) Text(advice, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** An icon in [tint], the [text], an optional [detail] line under it and a [trailing] word. */
@Composable
fun IconRow(
    icon: ImageVector,
    tint: Color = Lp.muted,
    text: String = "",
    detail: String? = null,
    trailing: String? = null,
    color: Color = tint,
    title: String = text,
) {
    Row(Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
            if (!detail.isNullOrBlank()) Text(detail, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
        if (!trailing.isNullOrBlank()) {
            Spacer(Modifier.width(8.dp))
            Text(trailing, color = Lp.faint, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/** A quiet note on a page: an icon and [text] in [tint]. */
@Composable
fun PageNote(icon: ImageVector? = LpIcons.infoCircle, text: String, tint: Color = Lp.muted) {
    NoteLine(text, tint, icon)
}

/** A small word on a wash of [tint], such as a state or a role. */
@Composable
fun Tag(text: String, tint: Color = Lp.cyan) {
    Box(
        Modifier.height(chipHeight - 6.dp).chipFill(tint, Skin.input).padding(horizontal = 8.dp),
        contentAlignment = Alignment.Center,
    ) { Text(text, color = chipInk(tint, Look.palette), style = MaterialTheme.typography.labelSmall, maxLines = 1) }
}

/**
 * A chip of facts: [text] with an optional icon on a wash of [tint]; tappable when [onClick]
 * is set. [color]/[tone], [label] and [leading] are other names for the tint, text and icon;
 * [dot] puts a small dot of that colour first.
 */
@Composable
fun MetaChip(
    text: String = "",
    icon: ImageVector? = null,
    tint: Color = Lp.muted,
    onClick: (() -> Unit)? = null,
    height: Dp = chipHeight,
    color: Color = tint,
    tone: Color = color,
    label: String = text,
    leading: ImageVector? = icon,
    dot: Color? = null,
) {
    val ink = chipInk(tone, Look.palette)
    Row(
        Modifier.height(height).chipFill(tone)
            .then(if (onClick != null) Modifier.clickable(role = Role.Button, onClick = onClick) else Modifier)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (dot != null) {
            Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
            Spacer(Modifier.width(6.dp))
        }
        if (leading != null) {
            Icon(leading, null, tint = ink, modifier = Modifier.size(14.dp))
            Spacer(Modifier.width(5.dp))
        }
        Text(label, color = ink, style = MaterialTheme.typography.labelMedium, maxLines = 1)
    }
}

/** A small spinner in the accent. */
@Composable
fun LoadingDot(size: Dp = 16.dp) {
    CircularProgressIndicator(Modifier.size(size), color = Lp.cyan, strokeWidth = 2.dp)
}

/** A spinner and [text]: a line of its own when [wide], else inline; [padded] adds air above. */
@Composable
fun LoadingLine(text: String, wide: Boolean = false, padded: Boolean = true) {
    Row(
        (if (wide) Modifier.fillMaxWidth() else Modifier).padding(vertical = if (padded) 8.dp else 0.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = if (wide) Arrangement.Center else Arrangement.Start,
    ) {
        LoadingDot()
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lp.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** A whole page still loading: a centred spinner and [text]. */
@Composable
fun PageLoading(text: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        LoadingDot(28.dp)
        VSpace(14)
        Text(text, color = Lp.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
    }
}

/**
 * A page that has one thing to say: an icon in [accent] (a dot when there is none), a [title],
 * a [message] and, under them, [info], [actions] and [content]. [text]/[body]/[subtitle] and
 * [color]/[tint]/[tone] are other names screens give the message and the colour.
 */
@Composable
fun PageState(
    icon: ImageVector?,
    title: String,
    message: String = "",
    accent: Color = Lp.cyan,
    info: String? = null,
    actions: (@Composable () -> Unit)? = null,
    text: String = message,
    body: String = text,
    subtitle: String = body,
    color: Color = accent,
    tint: Color = color,
    tone: Color = tint,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 28.dp, horizontal = 8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (icon != null) IconBadge(icon, tone, 56.dp)
        else Box(Modifier.size(14.dp).iconBoxFill(tone, androidx.compose.foundation.shape.CircleShape))
        VSpace(14)
        Text(title, color = Lp.strong, textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.SemiBold))
        if (subtitle.isNotBlank()) {
            VSpace(6)
            Text(subtitle, color = Lp.muted, style = MaterialTheme.typography.bodyMedium, textAlign = TextAlign.Center)
        }
        if (!info.isNullOrBlank()) {
            VSpace(8)
            Text(info, color = Lp.faint, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
        }
        if (actions != null) {
            VSpace(16)
            actions()
        }
        if (content != null) {
            VSpace(16)
            Column(Modifier.fillMaxWidth(), content = content)
        }
    }
}

/** A short paragraph in [style] and [color]. */
@Composable
fun Brief(
    text: String,
    modifier: Modifier = Modifier,
    style: TextStyle = MaterialTheme.typography.bodySmall,
    color: Color = Lp.muted,
) {
    Text(text, modifier, color = color, style = style)
}

/** A line ticked off: [icon] in [tint] before the [text]. */
@Composable
fun TickLine(text: String, icon: ImageVector = LpIcons.check, tint: Color = Lp.green) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Icon(icon, null, tint = tint, modifier = Modifier.padding(top = 2.dp).size(16.dp))
        Spacer(Modifier.width(8.dp))
        Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** What went wrong, in red; nothing when [text] is blank. */
@Composable
fun ErrorLine(text: String) {
    if (text.isNotBlank()) NoteLine(text, Lp.red, LpIcons.alert)
}

/** The last error of [actor]'s run, if there is one. */
@Composable
fun ErrorLine(actor: Actor) {
    actor.error?.let { ErrorLine(it) }
}

/** Chips laid out in rows that wrap, [hSpacing] apart side by side and [vSpacing] between rows. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ChipTray(
    modifier: Modifier = Modifier,
    hSpacing: Dp = 6.dp,
    vSpacing: Dp = 6.dp,
    content: @Composable FlowRowScope.() -> Unit,
) {
    FlowRow(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(hSpacing),
        verticalArrangement = Arrangement.spacedBy(vSpacing),
        content = content,
    )
}
