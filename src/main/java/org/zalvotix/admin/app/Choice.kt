package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// One choice: a switch with a label and a plain meaning.
class Choice(val id: String, val label: String, val detail: String) {
    /**
     * Starts off; as Compose state, flipping it makes the screen redraw.
     */
    var on by mutableStateOf(false)
}
