/*
 * Sends a wake signal on the p.io context and stops with an error if sending fails, then rechecks
 * the server up to six times, returning early once it is online.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

suspend fun wakeRetry(controller: Controller, s: Server, mac: ByteArray) {
    val sent = withContext(controller.p.io) { wakeSignal(controller, mac, s) }
    if (!sent) {
        controller.say("This device couldn't send the wake signal.", error = true)
        return
    }
    controller.say(
        "Wake signal sent to ${s.name}. It can take a minute to answer, " +
            "and only works from the same network."
    )
    // The wait is bounded to six wakeCheckMs delays.
    repeat(6) {
        delay(controller.wakeCheckMs)
        controller.checkNow(s, true)
        if (controller.reach[s.id] == Reach.ONLINE) return
    }
}
