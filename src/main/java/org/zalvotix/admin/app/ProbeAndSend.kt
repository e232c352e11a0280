/*
 * Probes one address and posts its state and success flag, tagged with the address, to the channel
 * that look reads.
 */
package org.zalvotix.admin.app

import kotlinx.coroutines.channels.Channel

internal suspend fun PairHub.probeAndSend(
    address: String, pins: Map<String, String>,
    done: Channel<Triple<String, WayState, Boolean>>,
) {
    val p = probeOne(address, pins, emptyList())
    // trySend does not suspend, and on an unlimited channel it fails only once the channel is
    // closed.
    done.trySend(Triple(address, p.first, p.second))
}
