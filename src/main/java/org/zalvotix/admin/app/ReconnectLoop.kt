package org.zalvotix.admin.app

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Run reconnectTick once a second. A failed pass is logged and the loop carries on.
 */
internal suspend fun reconnectLoop(controller: Controller) {
    while (true) {
        // Waits before each tick, so the first pass runs one second after start; cancellation also
        // ends the loop here.
        delay(1_000)
        try {
            controller.reconnectTick()
        } catch (e: CancellationException) {
            // Cancellation must end the loop, not be logged and swallowed.
            throw e
        } catch (e: Throwable) {
            controller.p.log("reconnect: failed, carrying on: ${e.javaClass.simpleName}: ${e.message?.take(160)}")
        }
    }
}
