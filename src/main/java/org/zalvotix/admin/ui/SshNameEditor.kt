/*
 * Shows one SSH name either as a line of text with its chips or, when the shared editing state
 * holds this name, as a text field with Save and Cancel buttons. The editing, editText and error
 * states are the same ones SshNameActions fills. Because editing holds a single name, only rows
 * whose name matches it are open.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.SshNamesHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName

/** Edits a name in place while it is being edited, else shows it with its chips. */
@Composable
private fun SshNameEditor(
    name: SshName,
    editText: MutableState<String>,
    editing: MutableState<String?>,
    error: MutableState<String?>,
    hub: SshNamesHub,
    server: Server,
) {
    // The match is by text, and both Save and Cancel close the row by setting editing back to
    // null.
    if (editing.value == name.name) {
        LpField(
            "SSH name",
            editText.value,
            onValueChange = remember(editText) { { editText.value = it } },
            keyboard = Typing.lowerNoSpaces(),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            PillButton(
                "Save",
                LpIcons.check,
                onClick = remember(editText, editing, hub, server, error, name) {
                    {
                        // The hub gets the old name and the typed one. A null result closes the
                        // editor, while a message keeps the field open with the typed text intact.
                        error.value = hub.rename(server, name.name, editText.value)
                        if (error.value == null) editing.value = null
                    }
                },
                modifier = Modifier.weight(1f),
                style = PillStyle.TONAL,
            )
            // Cancel leaves editText and error as they are, and the next Edit click resets both.
            PillButton(
                "Cancel",
                LpIcons.x,
                onClick = remember(editing) { { editing.value = null } },
                modifier = Modifier.weight(1f),
                style = PillStyle.OUTLINED,
            )
        }
    } else {
        OneLine(
            "ssh ${name.name}",
            style = MaterialTheme.typography.bodyLarge,
        )
        ChipRow { SshNameChips(name) }
    }
}
