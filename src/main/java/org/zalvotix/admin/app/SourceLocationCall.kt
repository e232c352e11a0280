package org.zalvotix.admin.app

import kotlin.jvm.internal.Ref

import kotlinx.serialization.json.JsonObject

import org.zalvotix.admin.model.Server

/**
 * Adds or removes the location held in [loc] on the librebackup source [rootArg] of [s],
 * asking for a JSON answer.
 */
internal suspend fun sendSourceLocation(hub: LibreBackupHetznerHub, s: Server, rootArg: String, on: Boolean, loc: Ref.ObjectRef<String?>): Pair<JsonObject?, String?> {
    // Single quotes inside the values are closed, escaped and reopened for the shell.
    val script = "\$S librebackup source locations '${rootArg.replace("'", "'\\''")}' --${if (on) "add" else "remove"} '${loc.element.toString().replace("'", "'\\''")}' --json 2>&1\n"
    // The script's 2>&1 folds errors into the output, so a failure's text comes back in the same
    // answer.
    return hub.call(s, script, 170)
}
