/*
 * Captures everything onAppPerson needs so it can serve as a plain no-argument click handler; each
 * invoke forwards the stored scope, states, controller, server and person unchanged.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppPerson

class PeopleUiAppPerson(
    val scope: CoroutineScope,
    val state: MutableState<*>,
    val controller: Controller,
    val server: Server,
    val person: AppPerson,
    val secondState: MutableState<*>,
) : () -> Unit {

    override fun invoke() {
        return onAppPerson(scope, state, controller, server, person, secondState)
    }
}
