/*
 * Draws the editor for the custom field at index n of form.fields. Every edit writes a copied
 * field back into that list slot instead of changing the field in place. The field's type number
 * picks the controls: 2 gets a yes or no toggle, 3 gets only a note and a remove button, and any
 * other value gets a value input with a hidden or shown toggle. Each branch can remove the field
 * by index.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Btn
import org.zalvotix.admin.ui.ButtonRow
import org.zalvotix.admin.ui.LpField
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.admin.ui.Spacing
import org.zalvotix.vault.core.CustomField

// One custom field: name input, then controls that depend on the field's type.
@Composable
internal fun ColumnScope.FieldEntryBox(field: CustomField, form: ItemForm, n: Int) {
  Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
    LpField(
      label = "Field name",
      value = field.name,
      onValueChange = { vv -> form.fields.set(n, field.copy(name = vv)) },
      placeholder = "For example Region",
    )
    if (field.type == 2) {
      // The yes or no flag, drawn as a toggle button.
      val yes = field.value.trim().equals("true", ignoreCase = true)
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // A tap stores the opposite as lowercase text, so " TRUE " becomes "false".
        PillButton(
          text = if (yes) "Yes" else "No",
          icon = if (yes) LpIcons.check else LpIcons.x,
          onClick = { form.fields.set(n, field.copy(value = if (yes) "false" else "true")) },
          modifier = Modifier.weight(1f),
          style = if (yes) PillStyle.POSITIVE else PillStyle.PRIMARY,
        )
        PillButton(
          text = "Remove",
          icon = LpIcons.trash,
          onClick = { form.fields.removeAt(n) },
          modifier = Modifier.weight(1f),
          style = PillStyle.DANGER,
        )
      }
    } else if (field.type == 3) {
      // Type 3 offers no way to edit the name's value, only removal.
      Note("This field points at another field of the item. It is kept as it is.", LpIcons.infoCircle)
      ButtonRow(listOf(
        Btn("Remove", LpIcons.trash, PillStyle.DANGER, onClick = { form.fields.removeAt(n) }),
      ))
    } else {
      // Every type other than 2 and 3 lands here, and only type 1 masks the input.
      LpField(
        label = "Value",
        value = field.value,
        onValueChange = { vv -> form.fields.set(n, field.copy(value = vv)) },
        obscured = field.type == 1,
      )
      Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        // The first press turns any type other than 1 into 1. For example, type 5 becomes 1, and
        // the next press makes it 0.
        PillButton(
          text = if (field.type == 1) "Hidden" else "Shown",
          icon = if (field.type == 1) LpIcons.eyeOff else LpIcons.eye,
          // Toggle between 1 (hidden) and 0 (plain).
          onClick = { form.fields.set(n, field.copy(type = if (field.type == 1) 0 else 1)) },
          modifier = Modifier.weight(1f),
          style = PillStyle.PRIMARY,
        )
        // removeAt shifts each later field down one index.
        PillButton(
          text = "Remove",
          icon = LpIcons.trash,
          onClick = { form.fields.removeAt(n) },
          modifier = Modifier.weight(1f),
          style = PillStyle.DANGER,
        )
      }
    }
  }
}
