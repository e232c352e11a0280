package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Compose state for the disk key screen.
class DiskKeyView {
    /**
     * Starts in CHECKING with no inspection. Every field is Compose state, so assigning it
     * recomposes whatever reads it.
     */
    var phase by mutableStateOf(Phase.CHECKING)
    var inspection by mutableStateOf<DiskInspection?>(null)
    var message by mutableStateOf("")
    var busy by mutableStateOf(false)
    // Status line for the last action, and whether it reports a failure.
    var note by mutableStateOf("")
    var noteBad by mutableStateOf(false)

    enum class Phase { CHECKING, READY, ASK, NONE, UNREACHABLE }
}
