package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One step of a run — pending, running, done or failed. */
class RunStep(val id: String, val title: String, val typicalSecs: Int, state: RunState = RunState.PENDING) {
    /**
     * Compose state, so any UI reading these fields redraws when they change.
     */
    var state by mutableStateOf(state)
    var tookSecs: Long by mutableStateOf(0L)
    var note by mutableStateOf("")
}
