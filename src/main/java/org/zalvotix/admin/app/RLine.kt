package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One line of the step list. */
class RLine(val step: RStep) {
    /**
     * In Compose state, so a change redraws anything reading it.
     */
    var state by mutableStateOf(RLineState.WAITING)
    var note by mutableStateOf("")
}
