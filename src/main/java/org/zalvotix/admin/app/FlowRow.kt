package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** One server's row in a flow, with observable state and message. */
class FlowRow(val serverId: String, val name: String) {
    /**
     * Compose state, so readers recompose on change. A row starts WAITING with an empty message.
     */
    var state by mutableStateOf(RowState.WAITING)
    var message by mutableStateOf("")
}
