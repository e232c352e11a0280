/*
 * Runs the tool named by an attention action on a server, or returns a fixed message when no tool
 * is named. The action's own app, if set, replaces the given app in the command.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.health.AttentionAction
import org.zalvotix.admin.model.Server

suspend fun HealthHub.resolveTool(action: AttentionAction, server: Server, app: String): String? {
    val tool = action.tool.orEmpty()
    if (tool.isBlank()) return "The server didn't say what to run."
    val toolApp = action.app ?: app
    return exec(server, app, "Working…", arrayOf("app", "tool", toolApp, tool), 180, "tool")
}
