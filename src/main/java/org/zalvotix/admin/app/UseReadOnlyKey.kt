/*
 * Switches a server to the read-only key, then reports either the returned error or success.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

suspend fun useReadOnlyKey(controller: Controller, s: Server) {
    val err = controller.useReadOnlyKeyNow(s)
    if (err != null) controller.say(err, error = true)
    else controller.say("${s.name} now uses the read-only key.")
}
