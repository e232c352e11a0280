package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

@Composable
fun DeviceNoteDialog(
    c: Controller,
    s: Server,
    name: String,
    start: String,
    close: () -> Unit,
    said: (String) -> Unit
) {
    // Keyed on name only, so the field resets when the dialog is shown for another device, but a
    // new start for the same name keeps what was typed.
    val text = remember(name) { mutableStateOf(start) }
    LpDialog(
        title = "Note for $name",
        onClose = close,
        actions = {
            PillButton("Save", LpIcons.Check, onClick = {
                close()
                c.scope.launch {
                    // The dialog is closed before the save runs, and text.value is read when the
                    // coroutine runs, not when Save is tapped.
                    saveDeviceNote(say = said, c = c, s = s, name = name, text = text.value)
                }
            }, style = PillStyle.FILLED)
        }
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(Spacing.rowGap)) {
            Fact("A few words about this device, like where it is or what it's for", LpIcons.Notes)
            // Input is cut to 200 characters, so pasting longer text keeps only the first 200.
            LpField("", text.value, onChange = { text.value = it.take(200) },
                placeholder = "Note, e.g. main laptop, kept at home")
            // Offered only when a note existed at opening, whatever the field now holds.
            if (start.isNotBlank()) {
                PillButton("Clear the note", LpIcons.Trash, onClick = {
                    close()
                    c.scope.launch { clearDeviceNote(say = said, c = c, s = s, name = name) }
                }, modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED)
            }
        }
    }
}

@Composable
fun NoteLineButton(note: String?, onEdit: () -> Unit) {
    Row(
        modifier = Modifier
            .padding(top = 4.dp)
            .clickable(role = Role.Button, onClick = onEdit),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon has no description because the text beside it carries the meaning.
        Icon(LpIcons.Notes, null, Modifier.size(15.dp),
            tint = if (note != null) Lp.cyan else Lp.faint)
        Spacer(Modifier.width(6.dp))
        Text(
            text = note ?: "Add a note",
            color = if (note != null) Lp.muted else Lp.faint,
            style = MaterialTheme.typography.bodySmall
        )
    }
}
