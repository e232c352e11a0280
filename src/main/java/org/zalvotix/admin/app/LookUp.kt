/*
 * Probes every address at once and returns the first address reported UP, plus every address that
 * answered successfully before the loop stopped. Each probe posts to an unbounded channel, so
 * probes still running after a winner is found never block; their results are simply left unread.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

internal suspend fun PairHub.look(addresses: List<String>, pins: Map<String, String>): PairHub.Look {
    // With no addresses, return at once, since receive below would otherwise have nothing to wait
    // for.
    if (addresses.isEmpty()) return PairHub.Look(emptyList(), emptySet())
    val done = Channel<Triple<String, WayState, Boolean>>(Channel.UNLIMITED)
    addresses.forEach { addr -> controller.scope.launch(controller.p.io) { probeAndSend(addr, pins, done) } }
    val reached = mutableSetOf<String>()
    var winner: String? = null
    // Stop collecting results as soon as one address reports UP.
    repeat(addresses.size) {
        // return@repeat only skips this pass; the loop still runs addresses.size times but no
        // longer receives.
        if (winner != null) return@repeat
        val (address, state, ok) = done.receive()
        if (ok) reached += address
        if (state == WayState.UP) winner = address
    }
    return PairHub.Look(listOfNotNull(winner), reached)
}
