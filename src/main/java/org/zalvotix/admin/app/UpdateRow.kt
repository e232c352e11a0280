/*
 * Pairs a server with its update items and tracks that row's progress in Compose state.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.model.Server

/** One server row for the update screen. */
class UpdateRow(val server: Server, val items: List<String>) {
    enum class State { WAITING, WORKING, DONE, FAILED }
    /**
     * Starts WAITING, and every write triggers recomposition.
     */
    var state by mutableStateOf(State.WAITING)
    var note by mutableStateOf("")
}
