/*
 * Builds the new-name section of a column: a titled name field with a dice button, and under it a
 * hint showing the ssh name the text turns into. The text lives in the caller's MutableState, and
 * every edit writes there and resets the hub's plan and message.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SshFile
import org.zalvotix.admin.app.SshNamesHub

/** The new-name form, with its live ssh-name line beneath. */
class RenameForm(
    private val controller: Controller,
    private val serverId: String,
    private val nameState: MutableState<String>,
    private val hub: SshNamesHub,
) {
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.edit, "New name", "Letters, digits, spaces and dashes")
        VSpace(10)
        // Clearing the plan and message on each edit stops a result built for the earlier name
        // from staying on screen once the name has changed.
        NameWithDice(controller, serverId, nameState.value, { nameState.value = it; hub.plan = null; hub.message = "" })
        VSpace(8)
        val ssh = SshFile.slug(nameState.value)
        // The hint shows only when the hub reports available and the name holds non-blank text;
        // whitespace alone shows nothing.
        if (hub.available && nameState.value.isNotBlank()) {
            Text("SSH name: ssh $ssh", color = Lp.Faint, style = MaterialTheme.typography.bodySmall)
        }
    }
}
