/*
 * Runs one provider action for a server and reports the outcome: the done message on success, or
 * an error message on failure. Afterwards it always clears the server's acting mark, waits two
 * seconds, then reloads that server.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.ovh.Ovh

internal suspend fun actRun(hub: OvhHub, s: Server, done: String, call: suspend () -> Unit) {
    try {
        try {
            call()
            hub.c.say(done)
        } catch (e: Ovh.Failure) {
            // A code of zero or less is shown as "no answer".
            val code = if (e.code > 0) e.code else "no answer"
            var detail = e.message?.substringAfter(": ", "")?.take(120).orEmpty()
            hub.c.say("OVH said no ($code). $detail".trim(), error = true)
            hub.c.forgetExpectedOffline(s.id)
        } catch (e: OvhHub.Said) {
            hub.c.say(e.message.orEmpty(), error = true)
            hub.c.forgetExpectedOffline(s.id)
        } catch (e: Exception) {
            hub.c.say("Couldn't reach OVH.", error = true)
            hub.c.forgetExpectedOffline(s.id)
        }
    } finally {
        hub.acting.remove(s.id)
        delay(2000)
        hub.loadOne(s)
    }
}
