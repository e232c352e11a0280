/*
 * Holds a controller, an installer, a step context and six states, and on each call forwards them
 * in order to runSetupAction.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.StepCtx

internal class SetupLambda22(
    private val controller: Controller,
    private val pendingState: MutableState<*>,
    private val pendingMessageState: MutableState<*>,
    private val ctx: StepCtx,
    private val installer: Installer,
    private val busyState: MutableState<*>,
    private val doneState: MutableState<*>,
    private val failedState: MutableState<*>,
    private val resultState: MutableState<*>,
) : () -> Unit {
    /**
     * The states are shared objects, so writes made through them reach whoever created them.
     */
    override fun invoke() {
        return runSetupAction(controller, pendingState, pendingMessageState, ctx, installer, busyState, doneState, failedState, resultState)
    }
}
