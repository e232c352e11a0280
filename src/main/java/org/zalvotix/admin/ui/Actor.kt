/*
 * Runs one install step at a time in the controller's scope and exposes its busy, error and
 * progress text as Compose state. Each outcome goes to onOk, to error, or to the installer as a
 * keeper request.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.ActResult
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx

/**
 * Runs an install step and keeps its busy, error and progress state.
 */
class Actor(private val c: Controller) {
    var busy by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var progress by mutableStateOf("")

    fun run(step: InstallStep, x: StepCtx, choice: StepChoice, onOk: (ActResult.Ok) -> Unit = {}) {
        // A call made while a step is running is ignored, so the step can't start twice.
        if (busy) return
        busy = true
        error = null
        progress = ""
        c.scope.launch {
            try {
                // The lambda passes each progress text from the step into state.
                when (val out = step.act(x, choice) { progress = it }) {
                    is ActResult.Ok -> onOk(out)
                    is ActResult.Failed -> error = out.message
                    is ActResult.NeedsKeeper -> c.installer.needKeeper(step.id)
                }
            } finally {
                // This sits in finally so that busy is cleared even when the step throws.
                busy = false
            }
        }
    }
}
