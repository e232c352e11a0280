package org.zalvotix.admin.app

/** Probe one address and pair it with what it found. */
internal suspend fun probePair(
    hub: PairHub,
    address: String,
    pins: Map<String, String>,
    gatedHosts: List<String>,
): Pair<String, WayState> = address to hub.probeOne(address, pins, gatedHosts).first
