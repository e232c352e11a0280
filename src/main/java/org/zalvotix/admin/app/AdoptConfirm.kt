package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Confirmed: run the change, then a fresh check. A failing run is reported as its error text. */
internal suspend fun AdoptHub.confirm(server: Server, ch: PendingChange, chosen: List<String>) {
    // A thrown exception becomes error text, so a crashing run is marked FAILED and still reaches
    // the check below.
    when (val err = try { ch.run(chosen) } catch (e: Exception) { "Something went wrong (${e::class.simpleName})." }) {
        null -> { ch.phase = ChangePhase.DONE; ch.message = "Done and checked." }
        else -> { ch.phase = ChangePhase.FAILED; ch.message = err }
    }
    // Runs whether the change succeeded or failed.
    c.check(server)
    // done — re-scan the server as it stands in the list now
    if (ch.phase == ChangePhase.DONE) c.servers.find { it.id == server.id }?.let { scanNow(it) }
}
