package org.zalvotix.admin.install

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

/**
 * What a setup step runs with: the controller, the server it is about (by id; null before the
 * server exists), the install path being followed, the step that asked for this run, and whether
 * it runs in the background rather than on the user's request.
 *
 * The user's modes, choices and skips are kept in the settings under "serverId:stepId".
 */
open class StepCtx(
    val c: Controller,
    val serverId: String?,
    val path: PathId? = null,
    val requester: String? = null,
    val background: Boolean = false,
) {
    /** The server as the controller holds it now; null when there is none. */
    val server: Server? get() = serverId?.let { id -> c.servers.firstOrNull { it.id == id } }

    private fun key(stepId: String) = "${serverId.orEmpty()}:$stepId"

    /** Who fixes [stepId]: the step's own mode, else the server-wide "*" mode, else automatic. */
    open fun mode(stepId: String): StepMode {
        val modes = c.settings.stepModes
        val saved = modes[key(stepId)] ?: modes[key("*")]
        return StepMode.entries.firstOrNull { it.name == saved } ?: StepMode.AUTO
    }

    /** Sets who fixes [stepId]; null goes back to the default. */
    open fun setMode(stepId: String, mode: StepMode?) {
        val modes = c.settings.stepModes - key(stepId)
        c.updateSettings(c.settings.copy(stepModes = if (mode == null) modes else modes + (key(stepId) to mode.name)))
    }

    /** The option the user chose for [stepId], or null. */
    fun chosen(stepId: String): String? = c.settings.stepChoices[key(stepId)]

    fun choose(stepId: String, option: String) {
        c.updateSettings(c.settings.copy(stepChoices = c.settings.stepChoices + (key(stepId) to option)))
    }

    fun forgetChoice(stepId: String) {
        if (key(stepId) in c.settings.stepChoices)
            c.updateSettings(c.settings.copy(stepChoices = c.settings.stepChoices - key(stepId)))
    }

    fun skipped(stepId: String): Boolean = key(stepId) in c.settings.setupSkipped

    fun skip(stepId: String) {
        if (!skipped(stepId)) c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped + key(stepId)))
    }

    fun unskip(stepId: String) {
        if (skipped(stepId)) c.updateSettings(c.settings.copy(setupSkipped = c.settings.setupSkipped - key(stepId)))
    }
}
