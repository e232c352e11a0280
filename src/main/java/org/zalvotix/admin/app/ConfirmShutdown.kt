package org.zalvotix.admin.app

import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/**
 * Sends poweroff to a server over its login, then polls until the server stops
 * answering or the restart grace period runs out.
 *
 * The server is probed once before anything is sent, so a connection failure can
 * be told apart from a server that was already not answering.
 */
internal suspend fun Controller.confirmShutdown(s: Server) {
    // Probe first so a later ssh exit 255 can be classed as a failed connection or a server that
    // went down mid-command.
    val before = withContext(p.io) { probe(s) }
    val ran = withContext(p.io) { loginRun(s, Commands.power("poweroff"), null, 30_000) }
    val (run, fault) = ran

    // Stdout and stderr are joined so the sudo password message is found on either stream.
    val out = run?.out.orEmpty() + (run?.err.orEmpty())
    if (fault != null) { say(fault, true); return }
    if (out.lowercase().contains("password is required") ||
        out.lowercase().contains("not in the sudoers")) {
        say("This login can't shut the server down without a password.", true)
        return
    }
    // Exit 255 is ssh's own failure code; any other non-zero exit is the remote
    // command refusing. A 255 from a server that was online is left to the poll below.
    if (run != null && run.exit != 0 && run.exit != 255) {
        say("The server refused to shut down.", true)
        return
    }
    if (run != null && run.exit == 255 && before != Reach.ONLINE) {
        say("Couldn't connect to ${s.name}, so nothing was sent. It was not answering before either.", true)
        return
    }

    // Mark the server as expected to go offline, then poll until it stops answering.
    expectedOffline.add(s.id)
    var waited = 0L
    var gone: Reach? = null
    // Probes run while waited ≤ grace, so there is one more probe than polls: grace 60 000 and
    // poll 5 000 give 13 probes.
    while (waited <= restartGraceMs) {
        val r = withContext(p.io) { probe(s) }
        // CHECKING counts as still answering; only a settled non-online result ends the wait.
        if (r != Reach.ONLINE && r != Reach.CHECKING) { gone = r; break }
        delay(restartPollMs)
        waited += restartPollMs
    }
    if (gone == null) {
        // Still answering after the grace period.
        expectedOffline.remove(s.id)
        p.log("shutdown ${s.name}: still answering after ${waited / 1000} s")
        say("Shutdown was sent to ${s.name}, but it is still answering. It may not have turned off; look at it before relying on it.", true)
        return
    }
    reach[s.id] = gone
    say("${s.name} has turned off. ${if (ovh.canAct(s)) "You can turn it on again from its page." else "Turn it back on from your provider's website."}")
}
