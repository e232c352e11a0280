/*
 * Captures everything onLeftBehind needs so it can be used as a plain no-argument click handler;
 * each invoke forwards the stored scope, states, controller, server and leftBehind unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.LeftBehind

class PeopleUiLeftBehind(
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val controller: Controller,
    val server: Server,
    val leftBehind: LeftBehind,
    val secondState: MutableState<*>,
) : () -> Unit {

    override fun invoke() {
        return onLeftBehind(scope, state, controller, server, leftBehind, secondState)
    }
}
