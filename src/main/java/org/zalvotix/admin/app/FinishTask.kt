package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/**
 * Shared tail of a task: when it finishes, re-check the server, say how it went,
 * record the task's end, and pass the exit code to the optional `onDone` callback.
 */
internal suspend fun finishTask(
    controller: Controller,
    server: Server,
    code: Int,
    title: String,
    onDone: ((Int) -> Unit)?,
) {
    // Re-checked first so the restartNeeded read below reflects the state after the task.
    controller.checkNow(server, quiet = true)
    val st = controller.status[server.id]
    // A missing status entry counts as no restart needed.
    val restart = st?.restartNeeded == true
    if (code == 0) {
        controller.say("Finished on ${server.name}.${if (restart) " A restart is needed." else ""}", error = false)
    } else {
        controller.say("That didn't finish cleanly on ${server.name} (exit code $code).", error = true)
    }
    // Success means exit code zero; onDone still receives the raw code.
    controller.activity.appTaskEnded(server, title, code == 0)
    onDone?.invoke(code)
}
