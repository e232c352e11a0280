/*
 * Compose building blocks for settings-style admin screens: status dots, tinted and foldable
 * cards, a family of rows, and an options sheet. SRow is the shared row: NavRow, ActionRow,
 * SwitchRow and PickRow each call it with a different trailing chip, and OptionsSheet builds one
 * SRow per menu item. FoldLine and OpenGroup lay their content out with 8dp spacing and provide
 * LocalGapsOwned as true. ToneCard provides it as false, and a plain ToneCard leaves the caller's
 * value in place. Open and closed state is held only inside FoldLine; every other piece takes its
 * state and callbacks from the caller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Round status dot: a check mark when [ok], an exclamation mark otherwise. */
@Composable
fun StateMark(ok: Boolean, size: Int = 24) {
    // The dot is size dp square, clipped to a circle and filled green when ok, amber otherwise.
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(if (ok) Lp.green else Lp.amber)
            .semantics {
                // The description sits on the dot's semantics, which is why the icon below passes
                // a null content description.
                contentDescription = if (ok) "Fine" else "Needs a look"
            },
        contentAlignment = Alignment.Center,
    ) {
        if (ok) {
            // The check is 60% of the dot, so the default size 24 gives a 14.4dp icon.
            Icon(
                LpIcons.check,
                null,
                Modifier.size((size * 0.6f).dp),
                Color(0xFF06281B),
            )
        } else {
            // The mark's font size and line height are both 62% of the dot, so size 24 gives
            // 14.88sp.
            Text(
                "!",
                color = Color(0xFF241A00),
                fontSize = (size * 0.62f).sp,
                fontWeight = FontWeight.Bold,
                // Center the glyph in the dot itself, not on the text line.
                style = TextStyle(
                    lineHeight = (size * 0.62f).sp,
                    lineHeightStyle = LineHeightStyle(
                        alignment = LineHeightStyle.Alignment.Center,
                        trim = LineHeightStyle.Trim.Both,
                    ),
                ),
            )
        }
    }
}

/**
 * A card tinted by [tone]. A plain tone falls back to an ordinary [LpCard]; any other tone
 * paints a rounded, tone-colored box and lays [content] out in a column inside it.
 */
@Composable
fun ToneCard(tone: Tone, content: @Composable ColumnScope.() -> Unit) {
    // The plain branch provides no LocalGapsOwned value, so its content sees whatever the caller's
    // composition already holds.
    if (tone == Tone.PLAIN) {
        LpCard(content = content)
    } else {
        val color = toneColor(tone)
        // Padding comes after the fill, so the 18dp inset lies inside the colored rounded area.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .iconBoxFill(color, RoundedCornerShape(22.dp))
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // This column has no spacedBy, unlike FoldLine and OpenGroup, and it provides false
            // where they provide true.
            CompositionLocalProvider(LocalGapsOwned provides false) {
                content()
            }
        }
    }
}

/** A collapsed header line that opens to show its content when tapped. */
@Composable
fun FoldLine(
    icon: ImageVector,
    title: String,
    summary: String,
    startOpen: Boolean = false,
    tint: Color = Lp.cyan,
    content: @Composable ColumnScope.() -> Unit,
) {
    // A plain remember with no key reads startOpen only on first composition, so later changes to
    // startOpen don't move the fold. The state is not kept across configuration changes.
    var open by remember { mutableStateOf(startOpen) }
    LpCard {
        // Clipping before clickable keeps the ripple inside the 12dp corners, and the click label
        // names the action the next tap will take.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable(onClickLabel = if (open) "Fold $title" else "Open $title", role = Role.Button) { open = !open },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconBadge(icon, tint, size = 40.dp)
            Spacer(Modifier.width(12.dp))
            // The weight gives the text all leftover width, which pins the chevron to the end
            // edge.
            Column(Modifier.weight(1f)) {
                Text(title, maxLines = 1, style = MaterialTheme.typography.titleMedium)
                // A blank summary adds no second line, so the header shrinks to the title alone.
                if (summary.isNotBlank()) {
                    Text(summary, color = Lp.muted, maxLines = 2, style = MaterialTheme.typography.bodySmall)
                }
            }
            Icon(
                if (open) LpIcons.chevronUp else LpIcons.chevronDown,
                if (open) "Fold" else "Open",
                Modifier.size(20.dp),
                Lp.muted,
            )
        }
        // Content is composed only while open, so folding drops it from composition along with any
        // state it holds internally.
        if (open) {
            VSpace(10)
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Children here are already 8dp apart through spacedBy, and LocalGapsOwned is set
                // to true for them.
                CompositionLocalProvider(LocalGapsOwned provides true) {
                    content()
                }
            }
        }
    }
}

/** A always-open related group: one header plus the rows it holds. */
@Composable
fun OpenGroup(icon: ImageVector, title: String, content: @Composable ColumnScope.() -> Unit) {
    LpCard {
        CardTitle(icon = icon, title = title)
        // Uses the same spacing and LocalGapsOwned setup as an open FoldLine, but under a fixed
        // CardTitle with no toggle.
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CompositionLocalProvider(LocalGapsOwned provides true) {
                content()
            }
        }
    }
}

/**
 * The caller owns the shown flag. The icon and label offer the opposite action, so eyeOff and
 * "Hide password" appear while the password is visible.
 */
@Composable
fun ShowPasswordToggle(shown: Boolean, onToggle: () -> Unit) {
    TouchIconButton(onClick = onToggle) {
        Icon(
            if (shown) LpIcons.eyeOff else LpIcons.eye,
            if (shown) "Hide password" else "Show password",
            Modifier.size(20.dp),
            Lp.cyan,
        )
    }
}

/**
 * The getter is composable and rereads the theme on each access, applying the strong color and
 * semi-bold weight over bodyLarge.
 */
internal val RowTitle: TextStyle
    @Composable get() = MaterialTheme.typography.bodyLarge
        .copy(color = Lp.strong, fontWeight = FontWeight.SemiBold)

/**
 * The base row. It is clickable with a button role only when onClick is given, and it is clipped
 * to 14dp before clickable so the ripple matches the corners.
 */
@Composable
fun SRow(
    icon: ImageVector,
    title: String,
    line: String?,
    highlighted: Boolean = false,
    tint: Color = Lp.cyan,
    onClick: (() -> Unit)? = null,
    danger: Boolean = false,
    // Optional bitmap shown in place of the line icon.
    art: ImageBitmap? = null,
    // Optional trailing widget, such as a switch or a button.
    chip: (@Composable () -> Unit)? = null,
) {
    EntryBox(
        highlighted = highlighted,
        modifier = if (onClick != null) Modifier.clip(RoundedCornerShape(14.dp))
            .clickable(onClick = onClick, role = Role.Button)
            else Modifier,
    ) {
        RowLayout(
            interactive = false,
            stacked = true,
            icon = {
                if (art != null) {
                    // When art is given it replaces the icon badge entirely; icon and tint are
                    // then unused.
                    Image(art, null, Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)))
                } else {
                    IconBadge(icon, tint, size = 44.dp)
                }
            },
            text = {
                Text(
                    title,
                    style = RowTitle,
                    color = if (danger) Lp.red else Color.Unspecified,
                )
                if (!line.isNullOrBlank()) {
                    // A null or blank line is skipped, leaving the title alone in the row.
                    Text(
                        line,
                        style = MaterialTheme.typography.bodySmall,
                        color = Lp.muted,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            },
            chip = chip,
        )
    }
}

/** A row that is itself a route onward to another page. */
@Composable
fun NavRow(
    icon: ImageVector,
    title: String,
    summary: String?,
    onClick: () -> Unit,
    ok: Boolean? = null,
    highlighted: Boolean = false,
    tint: Color = Lp.cyan,
) {
    // The whole row takes onClick. The chip shows a 22dp StateMark with a 6dp gap only when ok is
    // non-null, then the arrow.
    SRow(icon, title, summary, highlighted = highlighted, tint = tint, onClick = onClick, chip = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (ok != null) {
                StateMark(ok, size = 22)
                Spacer(Modifier.width(6.dp))
            }
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), Lp.faint)
        }
    })
}

/** A row whose action is a button, not something you navigate through. */
@Composable
fun ActionRow(
    icon: ImageVector,
    title: String,
    summary: String?,
    button: String,
    buttonIcon: ImageVector? = null,
    onClick: () -> Unit,
    style: PillStyle = PillStyle.PRIMARY,
    enabled: Boolean = true,
    highlighted: Boolean = false,
    tint: Color = Lp.cyan,
) {
    // No onClick reaches SRow here, so the row itself is not clickable and only the pill button
    // fires onClick.
    SRow(icon, title, summary, highlighted = highlighted, tint = tint, chip = {
        PillButton(
            button,
            buttonIcon,
            onClick = onClick,
            modifier = Modifier,
            style = style,
            enabled = enabled,
            wrapContent = true,
        )
    })
}

/** A row that is its own on/off switch. */
@Composable
fun SwitchRow(
    icon: ImageVector,
    title: String,
    summary: String?,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
    highlighted: Boolean = false,
    enabled: Boolean = true,
    tint: Color = Lp.cyan,
) {
    // The row is not clickable; only the switch changes the value, and it also receives the title.
    SRow(icon, title, summary, highlighted = highlighted, tint = tint, chip = {
        LpSwitch(checked, onChange, enabled, title)
    })
}

@Composable
fun <T> PickRow(
    icon: ImageVector,
    title: String,
    summary: String?,
    options: List<PickOption<T>>,
    current: T,
    onPick: (T) -> Unit,
    highlighted: Boolean = false,
    tint: Color = Lp.cyan,
) {
    // The picker receives the title, options, current value and onPick; the row adds no click
    // handling of its own.
    SRow(icon, title, summary, highlighted = highlighted, tint = tint, chip = {
        OptionPicker(title, options, current, onPick)
    })
}

@Composable
fun OptionsSheet(
    title: String,
    subtitle: String? = null,
    items: List<MenuItem>,
    loading: String? = null,
    icon: ImageVector? = LpIcons.moreH,
    close: () -> Unit,
) {
    LpSheet(
        title = title,
        subtitle = subtitle,
        onClose = close,
        icon = icon,
    ) {
        // The loading line appears above the items while loading is non-null, and the items are
        // still listed beneath it.
        if (loading != null) LoadingLine(loading)
        // Booleans sort false before true and sortedBy is stable, so danger items move to the end
        // with relative order kept. For example, [Delete(danger), Edit, Share] becomes [Edit,
        // Share, Delete]. Tint picks red for danger first, then cyan or faint by enabled. An
        // enabled item closes the sheet before running go, and a disabled item gets no click at
        // all.
        items.sortedBy { it.danger }.forEach { item ->
            SRow(
                icon = item.icon, title = item.text, line = item.line,
                tint = if (item.danger) Lp.red else if (item.enabled) Lp.cyan else Lp.faint,
                onClick = if (item.enabled) { { close(); item.go() } } else null,
                danger = item.danger,
            )
        }
        // Cancel only calls close and runs no item action.
        PillButton("Cancel", LpIcons.x, onClick = close, modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY)
    }
}
