package org.zalvotix.admin.app

/** A server on the relay. */
class RelayServer(
    val id: String,
    val port: Int,
    val state: String,
    val devices: Int,
    val since: String,
    val label: String,
)
