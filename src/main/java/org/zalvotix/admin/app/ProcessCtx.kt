package org.zalvotix.admin.app

import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.ProcessSave
import org.zalvotix.admin.model.ProcessStepSave

/**
 * The process context: drives one running process. Its step modes belong to the process and live on
 * the process's own save.
 */
class ProcessCtx(c: Controller, val pid: String, serverId: String?) : StepCtx(c, serverId) {
    private fun proc() = c.settings.processes.firstOrNull { it.id == pid }

    override fun mode(stepId: String): StepMode =
        StepMode.entries.firstOrNull { it.name == proc()?.steps?.get(stepId)?.mode } ?: StepMode.AUTO

    override fun setMode(stepId: String, mode: StepMode?) {
        val s = proc() ?: ProcessSave(pid, "MOVE", serverId ?: "")
        val steps = s.steps
        val cur = steps[stepId] ?: ProcessStepSave()
        val next = s.copy(steps = steps + (stepId to cur.copy(mode = mode?.name.orEmpty())))
        val set = c.settings
        c.updateSettings(set.copy(processes = set.processes.filterNot { it.id == pid } + next))
    }
}
