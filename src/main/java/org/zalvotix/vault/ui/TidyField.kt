/*
 * Renders a labelled, single-line outlined text field whose text belongs to the caller through
 * value and onChange, while cursor and selection live in local remembered state. Each edit from
 * the field goes to Typing.step together with the currently shown value and format. The result
 * becomes the new local state, and it is reported to onChange only when its text differs from
 * value. If the caller changes value from outside, the shown state is rebuilt from that text with
 * the cursor at the end. Colours and shape come from Lp and Skin.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.Skin

// ─────────────────────────────────────────────────────────────────────────────
//  TIDY FIELD — a single-line Material 3 OutlinedTextField with a persistent
//  label above the box. Every edit runs through [Typing.step] with [format]
//  before it is reported through [onChange].
// ─────────────────────────────────────────────────────────────────────────────

@Composable
fun TidyField(
    label: String,
    value: String,
    onChange: (String) -> Unit,
    format: (String) -> String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    visualTransformation: VisualTransformation = VisualTransformation.None,
    leading: ImageVector? = null,
) {
    // Stacks the optional label above the field, and both fill the available width.
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The persistent label — the instruction lives ABOVE the box, never as a
        // vanishing placeholder, so the user can always see what they're typing.
        if (label.isNotBlank()) {
            Text(
                label,
                color = Lp.Ink.copy(alpha = 0.9f),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Spacer(Modifier.height(6.dp))
        }

        // Cursor/selection lives here, owned by us.
        var field by remember {
            // The remember has no keys, so this initial value is used only on first composition,
            // with a collapsed cursor at the end (value "abc" gives TextRange(3)); later changes
            // to value are handled by synced below.
            mutableStateOf(TextFieldValue(value, TextRange(value.length)))
        }

        // Outside text changes replace the field with the cursor at the end.
        val synced =
            if (field.text == value) field
            else TextFieldValue(value, TextRange(value.length))

        // Keyed on everything the lambda reads, so a new lambda is built whenever synced, format,
        // value or onChange changes; without the keys it would step from a stale synced and
        // compare against an old value.
        val onValueChange = remember(synced, format, value, onChange) {
            { next: TextFieldValue ->
                val stepped = Typing.step(synced, next, format)
                // Stored even when the text is unchanged, so a cursor move or selection change
                // persists without calling onChange.
                field = stepped
                // If the caller then sets value to stepped.text, synced keeps this stepped cursor.
                // If the caller keeps the old value, synced falls back to that text with the
                // cursor at the end.
                if (stepped.text != value) onChange(stepped.text)
            }
        }

        val shape: Shape = Skin.input
        // Falls back to the placeholder when the label is blank; if both are blank the description
        // is empty.
        val a11y: SemanticsPropertyReceiver.() -> Unit = remember(label, placeholder) {
            {
                contentDescription = label.ifBlank { placeholder }
            }
        }
        // The focused border and cursor use Lp.Cyan, the unfocused border uses Skin.fieldEdge, and
        // the fill is Skin.field in every state.
        val colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Lp.Ink,
            unfocusedTextColor = Lp.Ink,
            errorTextColor = Lp.Ink,
            // The input's fill comes from Skin.
            focusedContainerColor = Skin.field,
            unfocusedContainerColor = Skin.field,
            errorContainerColor = Skin.field,
            cursorColor = Lp.Cyan,
            errorCursorColor = Lp.Red,
            focusedBorderColor = Lp.Cyan,
            unfocusedBorderColor = Skin.fieldEdge,
            errorBorderColor = Lp.Red,
            focusedPlaceholderColor = Lp.Muted,
            unfocusedPlaceholderColor = Lp.Muted,
        )

        // visualTransformation changes only what is drawn, so Typing.step and onChange always see
        // the untransformed text. A null placeholder leaves that slot empty.
        OutlinedTextField(
            value = synced,
            onValueChange = onValueChange,
            modifier = Modifier
                .semantics(properties = a11y)
                .fillMaxWidth(),
            placeholder = if (placeholder.isNotEmpty()) {
                { Text(placeholder, color = Lp.Muted) }
            } else null,
            leadingIcon = leading?.let {
                {
                    // The icon is decorative, so its contentDescription is null, and the field's
                    // own semantics carry the description.
                    Icon(
                        imageVector = it,
                        contentDescription = null,
                        tint = Lp.Cyan,
                        modifier = Modifier.size(20.dp),
                    )
                }
            },
            visualTransformation = visualTransformation,
            singleLine = true,
            shape = shape,
            colors = colors,
        )

    }
}
