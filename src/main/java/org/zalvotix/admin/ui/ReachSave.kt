/*
 * Sends the form's host, user, port and name values to ReachStep as a "save" choice, then checks
 * that the server answers, using a new StepCtx built from the returned server id and the
 * installer's path. The installer advances only when that check passes. A failed save or a failed
 * check puts its message in error, and a NeedsKeeper result changes nothing here. busy is cleared
 * in the finally block, so it also resets when a call throws.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.ReachStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx

/** Keep the address, then confirm the server answers at it. */
internal suspend fun reachSave(
    x: StepCtx,
    ins: Installer,
    c: Controller,
    host: MutableState<String>,
    user: MutableState<String>,
    port: MutableState<String>,
    name: MutableState<String>,
    error: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        val choice = StepChoice(
            "save", "Save",
            values = mapOf("host" to host.value, "user" to user.value,
                  "port" to port.value, "name" to name.value),
        )
        when (val r = ReachStep.act(x, choice)) {
            is ActResult.Failed -> error.value = r.message
            is ActResult.NeedsKeeper -> Unit
            is ActResult.Ok -> {
                // The server id is stored on the installer only when it has a path, but the check
                // below uses r.serverId either way.
                if (ins.path != null) ins.serverId = r.serverId
                val ok = ReachStep.verify(StepCtx(c, r.serverId, ins.path))
                if (ok.ok) ins.advance()
                else error.value = "${ok.message} Check the address, or go back."
            }
        }
    } finally {
        // The form is usable again however the save ended.
        busy.value = false
    }
}
