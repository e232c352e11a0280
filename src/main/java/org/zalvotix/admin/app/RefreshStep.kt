package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server

/** One server's step of the refresh, shown as it happens. */
class RefreshStep(val server: Server) {
    /**
     * Compose state, so every change to state or note redraws the step.
     */
    var state by mutableStateOf(State.WAITING)
    var note by mutableStateOf("")

    enum class State { WAITING, WORKING, DONE, FAILED, SKIPPED }
}
