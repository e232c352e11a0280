package org.zalvotix.admin.app

/** The relay's settings. */
class RelayConfig(
    val publicHost: String,
    val maxServers: Int,
    val maxDevices: Int,
    val rateMbit: Int,
)
