package org.zalvotix.admin.app

import java.util.concurrent.CancellationException

import org.zalvotix.admin.model.Server

// One look, then the back-off: a failed look is only logged. The retry
// slot ages and its running flag clears on every path, so a look that
// threw cannot leave the loop locked out.
internal suspend fun Controller.reconnect(server: Server, redo: Controller.Redo) {
    try {
        checkNow(server, false)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so it ends the loop instead of being logged as a failed look.
        throw e
    } catch (e: Throwable) {
        p.log("reconnect ${server.name}: look failed: ${e.javaClass.simpleName}: " +
            "${e.message?.take(160)}")
    } finally {
        redo.tries++
        redo.at = p.now() + minOf(reconnectBaseMs shl minOf(redo.tries - 1, 8), 30000L)
        redo.running = false
    }
}
