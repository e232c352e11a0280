/*
 * Builds the row of buttons for one SSH name. Copy puts "ssh <name>" on the clipboard and reports
 * it through the controller. Edit and remove work through the states shared with SshNameEditor:
 * edit writes the name into editing and editText, which switches that editor to its text field,
 * and remove stores the hub's result in error.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.unit.dp
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SshNamesHub
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName

/** Copy always; edit and remove only for names that are mine. */
@Composable
private fun SshNameActions(
    clipboard: ClipboardManager,
    name: SshName,
    controller: Controller,
    editing: MutableState<String?>,
    editText: MutableState<String>,
    error: MutableState<String?>,
    hub: SshNamesHub,
    server: Server,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Each click lambda is remembered against the values it captures, so it is rebuilt when
        // the name or another dependency changes and never acts on a stale name.
        TouchIconButton(onClick = remember(name, clipboard, controller) {
            {
                // The copied text is the whole command, so a name "web" copies as "ssh web".
                clipboard.setText(AnnotatedString("ssh ${name.name}"))
                controller.say("Copied ssh ${name.name}.")
            }
        }) { CopyIcon("Copy") }

        // Names not marked mine show only the copy button.
        if (name.mine) {
            // Seeding editText with the current name makes the field start from it, and clearing
            // error hides any message left by an earlier attempt.
            TouchIconButton(onClick = remember(name, editing, editText, error) {
                { editing.value = name.name; editText.value = name.name; error.value = null }
            }) { EditIcon("Edit") }
            // Whatever the hub returns replaces error, so a null result also clears a previous
            // message.
            TouchIconButton(onClick = remember(hub, server, name, error) {
                { error.value = hub.remove(server, name.name) }
            }) { DeleteIcon("Remove") }
        }
    }
}

/** The copy mark, described as [description]. */
@Composable
private fun CopyIcon(description: String) {
    Icon(LpIcons.copy, description, Modifier.size(18.dp), Lp.muted)
}

/** The edit mark, described as [description]. */
@Composable
private fun EditIcon(description: String) {
    Icon(LpIcons.edit, description, Modifier.size(18.dp), Lp.muted)
}

/** The remove mark, described as [description]. */
@Composable
private fun DeleteIcon(description: String) {
    // Removal is tinted red, unlike the muted copy and edit marks.
    Icon(LpIcons.trash, description, Modifier.size(18.dp), Lp.red)
}
