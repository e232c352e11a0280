/*
 * Captures the row, scope, states, hub and server for onDevRowSay, leaving only the say callback
 * to be supplied when invoked, so callers choose where messages go.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

class PeopleUiDevRowSay(
    val row: DevRow,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val hub: PeopleHub,
    val server: Server,
    val secondState: MutableState<*>,
) : ((String) -> Unit) -> Unit {

    override fun invoke(say: (String) -> Unit) {
        return onDevRowSay(row, scope, state, hub, server, secondState, say)
    }
}
