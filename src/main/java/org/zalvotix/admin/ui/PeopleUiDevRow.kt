/*
 * Captures everything onDevRow needs so it can be passed as a no-argument handler; each invoke
 * forwards the row, scope, three states, hub and server unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.model.Server

class PeopleUiDevRow(
    val row: DevRow,
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val secondState: MutableState<*>,
    val hub: PeopleHub,
    val server: Server,
    val thirdState: MutableState<*>,
) : () -> Unit {

    override fun invoke() {
        return onDevRow(row, scope, state, secondState, hub, server, thirdState)
    }
}
