package org.zalvotix.admin.ui

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.SshNamesHub

// Apply the pending rename and report the result: the server's new name on
// success, or the hub's failure message as a warning.
//=============================================================================
private class ApplyRenameAction(
    val hub: SshNamesHub,
    val controller: Controller,
    val serverId: String
) {
    suspend operator fun invoke(s: CoroutineScope) {
        // A null result means the rename succeeded; any other value is the message to show.
        val failure = hub.apply()
        if (failure == null) {
            // Read after apply has returned, so the message shows the updated name.
            controller.say("Renamed to ${controller.servers.firstOrNull { it.id == serverId }?.name}.")
        } else {
            controller.say(failure, error = true)
        }
    }
}
