/*
 * Compose UI for choosing one value from a list of PickOption entries. OptionPicker draws a pill
 * for the current value and keeps a local open flag. Tapping the pill shows OptionSheet, a dialog
 * with one LookRow per option; a pick there calls onPick and clears the flag. PickerRow sets a
 * label beside an OptionPicker, first wrapping itself in EntryBox when LocalInEntry is false.
 * Private helpers give the dialog its shape and glass and run sheet content with Look.scoped
 * restored to its value where the column was declared.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import kotlinx.coroutines.CoroutineScope
import androidx.compose.ui.graphics.Shape
import androidx.compose.runtime.setValue
import androidx.compose.runtime.getValue

/**
 * A tappable chip that opens an option sheet. Renders as a coloured pill showing the current
 * option, or the placeholder when no option matches.
 */
@Composable
fun <T> OptionPicker(
    title: String,
    options: List<PickOption<T>>,
    current: T,
    onPick: (T) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    color: Color? = null,
) {
    // The open flag is remembered across recompositions and is the only state shared by the pill
    // and the sheet; it is cleared by either close or pick.
    var open by remember { mutableStateOf(false) }
    // A match uses equals on the values, so picked is null when current is not among the options.
    val picked = options.firstOrNull { it.value == current }
    // If nothing matches, the first option stands in, so options must not be empty, since first()
    // throws NoSuchElementException on an empty list.
    val shown = picked ?: options.first()
    val shape = RoundedCornerShape(50)
    // Text and icons take a colour derived from the tint through chipInk, and white when no tint
    // is given, which pairs with the primaryFill background.
    val ink = color?.let { chipInk(it, Look.palette) } ?: Color.White

    Row(
        modifier = modifier
            .then(if (color != null) Modifier.iconBoxFill(tint = color, shape = shape) else Modifier.primaryFill(shape = shape))
            .clickable(role = Role.Button, onClick = { open = true })
            .heightIn(min = 36.dp)
            .padding(start = 12.dp, top = 4.dp, end = 10.dp, bottom = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading icon is hidden only when the placeholder is showing. For example, if current
        // is not in the list and the placeholder is "Any", the pill reads "Any" with no icon; with
        // no placeholder it shows the first option's icon and label.
        if (picked != null || placeholder == null) {
            Icon(imageVector = shown.icon, contentDescription = null, modifier = Modifier.size(16.dp), tint = ink)
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = if (picked == null && placeholder != null) placeholder else shown.label,
            color = ink,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        Spacer(Modifier.width(4.dp))
        // The chevron carries the pill's spoken description, while the leading icon has a null
        // description so it is not read twice; title "Role" with label "Admin" gives "Role: Admin.
        // Change".
        Icon(
            imageVector = LpIcons.chevronDown,
            contentDescription = "$title: ${if (picked == null && placeholder != null) placeholder else shown.label}. Change",
            modifier = Modifier.size(16.dp),
            tint = ink,
        )
    }

    // The sheet exists only while open is true. Pick reports the value before closing, so the
    // caller sees the choice even though the dialog then leaves composition.
    if (open) {
        OptionSheet(
            title = title,
            options = options,
            current = current,
            close = { open = false },
            pick = {
                onPick(it)
                open = false
            },
        )
    }
}

/** A dialog listing the options; tapping the backdrop dismisses it. */
@Composable
fun <T> OptionSheet(
    title: String,
    options: List<PickOption<T>>,
    current: T,
    close: () -> Unit,
    pick: (T) -> Unit,
) {
    // Turning off the platform default width lets the box below fill the window and act as a
    // tappable backdrop.
    LookDialog(onDismissRequest = close, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        LookBoxWithConstraints(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) { detectTapGestures(onTap = { close() }) },
        ) {
            // cutTop is always false, so the title uses 20dp side insets and a 16dp top inset. The
            // card is capped at the smaller of 85% of the available width and 420dp; for example,
            // 360dp wide gives 306dp.
            val cutTop = PaperCutTop()
            // The card swallows its own taps so only the backdrop closes the sheet.
            LookColumn(
                modifier = Modifier
                    .lookDialog(Look.specs.dialog, coroutineScope = rememberCoroutineScope())
                    .widthIn(max = minOf(maxWidth * 0.85f, 420.dp))
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = { },
                    ),
            ) {
                Text(
                    text = title,
                    modifier = Modifier.padding(start = if (cutTop) 24.dp else 20.dp, end = if (cutTop) 24.dp else 20.dp, top = if (cutTop) 20.dp else 16.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Rows follow list order. Selection compares each value with current, so every
                // option equal to current is ticked.
                options.forEach { option ->
                    LookRow(
                        label = option.label,
                        onClick = { pick(option.value) },
                        icon = option.icon,
                        selected = option.value == current,
                        contentDescription = "$title: ${option.label}",
                    )
                }
            }
        }
    }
}

/**
 * A labelled picker row: the label on the left, the current value inside an [OptionPicker] pill
 * on the right.
 */
@Composable
fun <T> PickerRow(
    label: String,
    title: String,
    options: List<PickOption<T>>,
    current: T,
    onPick: (T) -> Unit,
) {
    // Outside an entry box the row wraps itself in one.
    val inEntryBox = LocalInEntry.current
    // The nested call ends only if EntryBox's content sees LocalInEntry as true; otherwise it
    // would wrap itself again.
    if (!inEntryBox) {
        EntryBox { PickerRow(label, title, options, current, onPick) }
        return
    }
    // The label leads on the left and the current value sits in a drop pill on the right.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted label takes all leftover width, pushing the pill to the right edge.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            color = Lp.faint,
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(Modifier.width(10.dp))
        OptionPicker(title = title, options = options, current = current, onPick = onPick)
    }
}

/** Whether the skin cuts a sheet's top edge; none here does, so sheets keep the plain insets. */
private fun PaperCutTop(): Boolean = false

/** The shapes the look draws its surfaces in. */
private object LookSpecs {
    /**
     * This is a getter, so Skin.panel is read again on every access.
     */
    val dialog: Shape get() = Skin.panel
}

/**
 * Gives call sites the Look.specs.dialog path to the dialog shape.
 */
private val Look.specs: LookSpecs get() = LookSpecs

/** A dialog card in the skin's glass, in [shape]. */
private fun Modifier.lookDialog(shape: Shape, coroutineScope: CoroutineScope): Modifier = glass(shape)

/** A [Column] whose content keeps the palette scoped where it was declared. */
@Composable
private fun LookColumn(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    // Captures Look.scoped at the point where the column is composed.
    val sc = Look.scoped
    Column(modifier) {
        // Saves the current value, sets the captured one while content runs, then puts the saved
        // value back, so content sees the value from where the column was declared.
        val prev = Look.scoped
        Look.scoped = sc
        content()
        Look.scoped = prev
    }
}

/** One option of a sheet: [icon] and [label], ticked when [selected]. */
@Composable
private fun LookRow(label: String, onClick: () -> Unit, icon: ImageVector, selected: Boolean, contentDescription: String) {
    // Each row is at least 48dp high and is exposed as a radio button with its own description and
    // selected state.
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp)
            .semantics { this.contentDescription = contentDescription; this.selected = selected }
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Selected rows get a cyan icon, semibold text and a trailing check; others get a muted
        // icon and normal weight.
        Icon(icon, null, Modifier.size(18.dp), tint = if (selected) Lp.cyan else Lp.muted)
        Spacer(Modifier.width(12.dp))
        Text(label, Modifier.weight(1f), color = Lp.strong, style = MaterialTheme.typography.bodyMedium,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal)
        if (selected) Icon(LpIcons.check, null, Modifier.size(16.dp), tint = Lp.cyan)
    }
}
