package org.zalvotix.admin.app

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

/** Probe every address concurrently and map each to its state. */
internal suspend fun states(
    hub: PairHub,
    addresses: List<String>,
    pins: Map<String, String>,
    gatedHosts: List<String>,
): Map<String, WayState> = addresses.map { address ->
    hub.c.scope.async(hub.c.p.io) {
        // awaitAll fails the whole map if any probe throws; duplicate addresses keep the last
        // result.
        probePair(hub, address, pins, gatedHosts)
    }
}.awaitAll().toMap()
