/*
 * Captures an actor, step context, status, label and controller, and passes them to runStepAction
 * on every invoke.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus

internal class StepLambda1(
    private val actor: Actor,
    private val ctx: StepCtx,
    private val status: StepStatus,
    private val label: String,
    private val controller: Controller,
) : () -> Unit {
    override fun invoke() {
        return runStepAction(actor, ctx, status, label, controller)
    }
}
