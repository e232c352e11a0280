/*
 * Holds one removal row whose state and note are Compose state, so changing either redraws screens
 * reading them.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One row on the removal progress screen. */
class RemoveStep(val id: String, val label: String, state: State = State.WAITING, note: String = "") {
    enum class State { WAITING, WORKING, DONE, FAILED, SKIPPED }
    /**
     * Starts at the given state, WAITING when none is passed.
     */
    var state by mutableStateOf(state)
    var note by mutableStateOf(note)
}
