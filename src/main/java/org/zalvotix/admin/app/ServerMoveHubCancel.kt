/*
 * Asks the old machine, then the new one, to clean up its side of the move, noting each side that
 * fails. If either fails it reports the leftovers and keeps the record. Otherwise it forgets the
 * password, drops the record, clears ready and reports success.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.ServerMove

/** Stops a move. Leftovers on both machines are cleaned first and the
 * record kept if that fails, so Cancel can try again. */
suspend fun ServerMoveHub.cancelMoveCore(m: ServerMove, id: String) {
    val leftover = mutableListOf<String>()
    // Same condition as the new-machine step below: cleanup is skipped only for a rented move with
    // blank key and receive values.
    if (!m.rented || m.publicKey.isNotBlank() || m.receive.isNotBlank()) {
        server(m.aId)?.let { old ->
            val o = runCatching { cmd(old, listOf("move", "cleanup", "--sender", "--json"), 120) }.getOrNull()
            // A thrown error and a not-ok answer both count as leftover.
            if (o == null || !o.ok) leftover += "the one-time key on ${old.name}"
        }
    }
    if (!m.rented || m.publicKey.isNotBlank() || m.receive.isNotBlank()) {
        server(m.bId)?.let { new ->
            val o = runCatching { cmd(new, listOf("move", "cleanup", "--json"), 120) }.getOrNull()
            if (o == null || !o.ok) leftover += "the receiving account on ${new.name}"
        }
    }
    if (leftover.isNotEmpty()) {
        message = "The move was stopped, but ${leftover.joinToString(" and ")} could not be removed. " +
            "It is kept so Cancel can try again."
        c.say(message, true)
        // Returning early keeps the password and record for a retry.
        return
    }
    forgetPassword(id)
    drop(id)
    ready = false
    c.say("The move was stopped. Nothing changed on ${m.name}.")
}
