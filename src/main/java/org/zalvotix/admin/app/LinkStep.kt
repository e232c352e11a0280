/*
 * Holds one checklist line whose state and note are Compose snapshot state, so screens that read
 * them redraw when either changes.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One line of the live checklist. */
@PublishedApi internal class LinkStep(val id: String, val title: String) {
    /**
     * Every line starts as WAITING.
     */
    var state by mutableStateOf(State.WAITING)
    var note by mutableStateOf("")

    enum class State { WAITING, WORKING, DONE, FAILED, SKIPPED }
}
