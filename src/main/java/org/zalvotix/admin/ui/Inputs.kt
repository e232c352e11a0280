/*
 * Wraps Material 3 inputs in the panel's look: a labelled text field, a switch, a tick box, a
 * radio ring and an agreement row, all coloured from Lp and Skin. Many parameters are aliases
 * whose defaults chain into the next, so a caller may pass whichever name it uses, and the body
 * reads only the last name in each chain. For example, secret feeds password, then obscure,
 * obscured and isSecret, and finally hidden. Passing a later alias overrides any earlier one. The
 * second LpField only forwards to the first. AgreeBox reuses LpCheckbox with no click handler, so
 * its row owns the tap.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * The panel's text field: a [label] over a glass well holding [value]. [secret]/[password]
 * hides the text, [transform] rewrites each edit before it is handed on, [error] shows under
 * it in red, else [hint]. [onChange]/[onValue] are other names for [onValueChange].
 */
@Composable
fun LpField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit = {},
    placeholder: String? = null,
    secret: Boolean = false,
    hint: String? = null,
    icon: ImageVector? = null,
    error: String? = null,
    mono: Boolean = false,
    transform: ((String) -> String)? = null,
    monospace: Boolean = mono,
    filter: ((String) -> String)? = transform,
    password: Boolean = secret,
    autoCorrect: Boolean = !password,
    onChange: (String) -> Unit = onValueChange,
    onValue: (String) -> Unit = onChange,
    modifier: Modifier = Modifier,
    leadingIcon: ImageVector? = icon,
    leading: ImageVector? = leadingIcon,
    keyboard: ((String) -> String)? = filter,
    trailing: (@Composable () -> Unit)? = null,
    obscure: Boolean = password,
    obscured: Boolean = obscure,
    isSecret: Boolean = obscured,
    hidden: Boolean = isSecret,
    helper: String? = hint,
    supporting: String? = helper,
    singleLine: Boolean = true,
    minLines: Int = 1,
    editable: Boolean = true,
    onTyping: (String) -> Unit = onValue,
    autoFocus: Boolean = false,
    description: String? = null,
) {
    // Remembered so the same requester stays attached to the field across recompositions. It is
    // asked for focus only when autoFocus is set.
    val focus = remember { FocusRequester() }
    // Keyed on Unit, the effect runs once each time the field enters composition. Focus is
    // requested on first show, not on every recomposition.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    Column(modifier.fillMaxWidth()) {
        // An empty label draws no label text, so no blank line appears above the field.
        if (label.isNotEmpty()) Text(label, color = Lp.muted, style = MaterialTheme.typography.labelMedium)
        // Each edit goes through keyboard (fed from filter and transform) before it reaches
        // onTyping (fed from onValue, onChange and onValueChange). With transform = {
        // it.uppercase() }, typing "ab" hands on "AB". The field shows the caller's value, so the
        // rewritten text appears only once the caller stores it. The field is single-line only
        // while minLines is at most 1, so minLines = 3 gives a taller field even with singleLine
        // left true.
        OutlinedTextField(
            value = value,
            onValueChange = { onTyping(keyboard?.invoke(it) ?: it) },
            modifier = Modifier.fillMaxWidth().focusRequester(focus)
                .then(if (description != null) Modifier.semantics { contentDescription = description } else Modifier),
            placeholder = placeholder?.let { { Text(it, color = Lp.faint) } },
            leadingIcon = leading?.let { { Icon(it, null, tint = Lp.faint) } },
            trailingIcon = trailing,
            isError = error != null,
            readOnly = !editable,
            singleLine = singleLine && minLines <= 1,
            minLines = minLines,
            shape = Skin.input,
            textStyle = MaterialTheme.typography.bodyLarge.copy(
                color = Lp.ink, fontFamily = if (monospace) FontFamily.Monospace else null,
            ),
            visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(
                autoCorrectEnabled = autoCorrect,
                keyboardType = if (hidden) KeyboardType.Password else KeyboardType.Text,
            ),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Skin.field, unfocusedContainerColor = Skin.field,
                focusedBorderColor = Lp.cyan, unfocusedBorderColor = Skin.fieldEdge,
                cursorColor = Lp.cyan,
            ),
        )
        // Any non-null error wins over the supporting text and also marks the field as in error.
        // Supporting text, fed from helper and hint, shows only when it is not blank.
        when {
            error != null -> Text(error, color = Lp.red, style = MaterialTheme.typography.bodySmall)
            !supporting.isNullOrBlank() -> Text(supporting, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** [LpField] laid out by [modifier], as the screens that pass it fourth call it. */
@Composable
fun LpField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier,
    secret: Boolean = false,
    placeholder: String? = null,
    leading: ImageVector? = null,
    icon: ImageVector? = leading,
    trailing: (@Composable () -> Unit)? = null,
    keyboard: ((String) -> String)? = null,
) {
    // placeholder and secret pass by position. keyboard becomes transform, so it rewrites each
    // edit, and icon enters the base's chain that ends in leading.
    LpField(
        label, value, onValueChange, placeholder, secret, icon = icon,
        transform = keyboard, modifier = modifier, trailing = trailing,
    )
}

/**
 * An on/off switch in the accent, read out as [label] (or [contentDescription], [description],
 * [contentLabel], [a11yLabel]); [checked] and [onCheckedChange] are other names for [on] and
 * [onChange].
 */
@Composable
fun LpSwitch(
    on: Boolean = false,
    onChange: (Boolean) -> Unit = {},
    enabled: Boolean = true,
    label: String? = null,
    checked: Boolean = on,
    onCheckedChange: (Boolean) -> Unit = onChange,
    contentDescription: String? = label,
    description: String? = contentDescription,
    contentLabel: String? = description,
    a11yLabel: String? = contentLabel,
) {
    // The spoken label runs through contentDescription, description and contentLabel to a11yLabel.
    // When all of them are null, no semantics modifier is added.
    Switch(
        checked, onCheckedChange,
        modifier = if (a11yLabel != null) Modifier.semantics { this.contentDescription = a11yLabel } else Modifier,
        enabled = enabled,
        colors = SwitchDefaults.colors(
            checkedTrackColor = Lp.cyan, checkedThumbColor = Lp.strong,
            uncheckedTrackColor = Skin.field, uncheckedBorderColor = Skin.fieldEdge, uncheckedThumbColor = Lp.faint,
        ),
    )
}

/** A tick box in the accent. */
@Composable
fun LpCheckbox(checked: Boolean, onCheckedChange: ((Boolean) -> Unit)?) {
    // A null onCheckedChange draws the Material checkbox but makes it not clickable, which
    // AgreeBox relies on.
    Checkbox(
        checked, onCheckedChange,
        colors = CheckboxDefaults.colors(checkedColor = Lp.cyan, uncheckedColor = Lp.faint, checkmarkColor = Lp.night),
    )
}

/** The round mark of a choice among several: a ring, filled in the accent when [selected]. */
@Composable
fun RadioMark(selected: Boolean, size: Dp = 20.dp) {
    // The ring is a 2 dp border, in the accent when selected and faint otherwise.
    Box(
        Modifier.size(size).clip(CircleShape)
            .border(2.dp, if (selected) Lp.cyan else Lp.faint, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // The dot is half the ring's size and centred by the box, so the default 20 dp ring holds
        // a 10 dp dot.
        if (selected) Box(Modifier.size(size / 2).clip(CircleShape).background(Lp.cyan))
    }
}

/**
 * A tick box with what ticking it agrees to; [text] may carry links. The whole row toggles.
 * [onChange] is another name for [onToggle].
 */
@Composable
fun AgreeBox(
    checked: Boolean,
    text: AnnotatedString,
    modifier: Modifier = Modifier,
    onChange: ((Boolean) -> Unit)? = null,
    onToggle: (Boolean) -> Unit = { onChange?.invoke(it) },
) {
    // Clipping before toggleable keeps the press ripple inside the rounded row. Role.Checkbox
    // makes the whole row read as one tick box, and heightIn keeps it at least minTouch tall. When
    // neither onToggle nor onChange is given, a tap does nothing.
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp))
            .toggleable(checked, role = Role.Checkbox, onValueChange = onToggle)
            .heightIn(min = minTouch).padding(end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // With no handler the box takes no clicks of its own, so the row's toggleable is the only
        // click target.
        LpCheckbox(checked, null)
        Spacer(Modifier.width(4.dp))
        Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}
