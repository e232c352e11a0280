package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Removes the move's one-time key from the old machine, then forgets the
 * move. The old machine is removed only when `removeNow` is set. */
suspend fun ServerMoveHub.deleteOldCore(removeNow: Boolean, old: Server, id: String) {
    val o = runCatching { cmd(old, listOf("move", "cleanup", "--sender", "--json"), 120) }.getOrNull()
    // The machine is removed and the move forgotten even if cleanup failed; that is only reported.
    if (removeNow) c.remove(old)
    drop(id)
    if (o == null || !o.ok) {
        c.say("${old.name} did not answer, so the move's one-time key is still on that machine. " +
            "It goes when the machine is erased.", true)
    }
}
