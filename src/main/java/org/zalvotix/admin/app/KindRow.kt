package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * One row with its title, whose state and note are Compose state, so that what is drawn
 * follows their changes.
 */
class KindRow(val id: String, val title: String) {
    /**
     * Both start out as WAITING and empty, and setting either redraws whatever reads it.
     */
    internal var state: LinkStep.State by mutableStateOf(LinkStep.State.WAITING)
    var note: String by mutableStateOf("")
}
