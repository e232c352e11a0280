/*
 * Keeps one server's revoke check as Compose state that starts at CHECKING with no lines.
 */
package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.health.RevokeLine
import org.zalvotix.admin.health.RevokeState
import org.zalvotix.admin.model.Server

class RevokeRow(val server: Server) {
    var state by mutableStateOf(RevokeState.CHECKING)
    var lines by mutableStateOf<List<RevokeLine>>(emptyList())
    var note by mutableStateOf("")

    /** What was read out: the user and the raw report. */
    var user: String = ""
    /**
     * Plain fields, not Compose state, so setting them alone triggers no recomposition.
     */
    var raw: String = ""
}
