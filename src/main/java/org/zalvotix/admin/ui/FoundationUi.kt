package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode

/** One-line option set for radio-card groups — keeps every caller tidy. */
fun <T> opts(list: List<Triple<T, String, String>>) =
    list.map { (v, title, hint) -> PickOption(v, title, hint = hint) }

/**
 * Scrollable wheel picker, also the compact "combo box": large mono value, a wheel above and below,
 * a centre rail to snap to. While a wheel is mid-spin its full list is shown (the favourites
 * re-order doesn't move mid-drag); settling on a value floats it to the top. For days/hours/years —
 * not for every yes/no. Pass [placeholder] to make it optional (a `-` sentinel).
 */
@Composable
fun StepCtx.WheelPick(label: String, options: List<String>, value: String?, placeholder: String? = null, onChange: (String?) -> Unit) {
    // A placeholder becomes the first wheel entry, so the field can be left unset.
    val base = placeholder?.let { listOf(it) + options } ?: options
    val display = React.remember(base, value) {
        if (value == null || value == placeholder || base.isEmpty() || base.firstOrNull() !== value) base else base.drop(1)
    }
    Labeled(label) {
        // The selected entry falls back to the placeholder, then the first entry, then an empty
        // string when the list is empty. Picking the placeholder reports null.
        Wheel(display, value ?: placeholder ?: display.firstOrNull().orEmpty()) { picked -> onChange(picked.takeIf { it != placeholder }) }
    }
}

@Composable
fun CheckRow(checked: Boolean, label: String, hint: String = "", onChange: (Boolean) -> Unit) {
    // Outside an entry box, wrap the row in one first.
    if (!LocalInEntry.current) { EntryBox { CheckRow(checked, label, hint, onChange) }; return }
    // The whole row is tappable and at least 44dp tall, so tapping the label also toggles.
    // Clipping before clickable keeps the ripple inside the rounded corners.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable { onChange(!checked) }.heightIn(min = 44.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The box reports its new state directly. The row's own click flips the current one.
        Checkbox(checked, { onChange(it) }, colors = CheckboxDefaults.colors(checkedColor = Lp.cyan, uncheckedColor = Lp.muted, checkmarkColor = Color.White))
        Spacer(Modifier.width(6.dp))
        // The text takes the remaining width, so long labels wrap instead of squeezing the box.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            if (hint.isNotBlank()) Text(hint, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/* One radio bullet — pass Icons.Outlined.RadioButtonChecked/Unchecked. */
@Composable
fun FilterChoice(l: String, sel: Boolean, icon: ImageVector, onClick: () -> Unit) {
    Row(Modifier.clip(RoundedCornerShape(8.dp)).clickable(onClick = onClick).heightIn(min = 44.dp).padding(horizontal = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // No content description, since the label beside the icon carries the meaning.
        Icon(icon, null, tint = if (sel) Lp.cyan else Lp.faint, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(5.dp)); Text(l, color = if (sel) Lp.fg else Lp.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/** The who-fixes-it modes as radio cards, each with its hint. */
@Composable
fun ModePicker(x: StepCtx, stepId: String) {
    val opts = modeOptions
    // Each pick writes straight back to the context under this step's id.
    OptionPicker("Who fixes this", opts, x.mode(stepId)) { x.setMode(stepId, it) }
}

/**
 * The `when` is exhaustive over StepMode, so a new mode won't compile until it has an icon.
 */
fun modeIcon(m: StepMode): ImageVector = when (m) {
    StepMode.AUTO -> LpIcons.bolt
    StepMode.CHECK -> LpIcons.search
    StepMode.MANUAL -> LpIcons.notes
}

/**
 * A getter, so the list is rebuilt on every read, in enum declaration order.
 */
val modeOptions: List<PickOption<StepMode>>
    get() = StepMode.values().map { mode -> PickOption(mode, mode.title, modeIcon(mode), mode.hint) }
