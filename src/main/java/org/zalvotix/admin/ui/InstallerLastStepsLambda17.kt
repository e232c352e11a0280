/*
 * Holds every argument of runLastStepsAction as a field, so the action can be passed around as a
 * plain () -> Unit and run later. The MutableState holders themselves are kept, not their values.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState

import org.zalvotix.admin.app.ConnectHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.model.Server

internal class InstallerLastStepsLambda17(
    private val actor: Actor,
    private val ctx: StepCtx,
    private val controller: Controller,
    private val status: MutableState<*>,
    private val installer: Installer,
    private val pending: MutableState<*>,
    private val items: List<*>,
    private val hub: ConnectHub,
    private val server: Server,
    private val code: MutableState<*>,
    private val relay: MutableState<*>,
) : () -> Unit {
    /**
     * Each call forwards the same captured references, so repeated calls share whatever state they
     * hold at that moment.
     */
    override fun invoke() = runLastStepsAction(
        actor = actor, ctx = ctx, controller = controller, status = status, installer = installer, pending = pending, items = items, hub = hub, server = server, code = code, relay = relay)
}
