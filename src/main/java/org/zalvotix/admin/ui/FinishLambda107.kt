/*
 * Packs fourteen values into a no-argument function. Each time it is called, the function passes
 * those values unchanged, and in the same order, to runFinishAction.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

internal class FinishLambda107(
    private val status: StepStatus,
    private val flag: Boolean,
    private val installer: Installer,
    private val items: List<Any?>,
    private val text: String,
    private val actor: Actor,
    private val step: InstallStep,
    private val ctx: StepCtx,
    private val message: String,
    private val busy: MutableState<*>,
    private val error: MutableState<*>,
    private val flag2: Boolean,
    private val server: Server,
    private val controller: Controller,
) : () -> Unit {
    /**
     * busy and error are the same state objects the creator holds, so any write made through them
     * is seen there.
     */
    override fun invoke() {
        return runFinishAction(status, flag, installer, items, text, actor, step, ctx, message, busy, error, flag2, server, controller)
    }
}
