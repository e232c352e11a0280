package org.zalvotix.admin.app

/**
 * A retired key waiting for the go-ahead to remove it from the server [serverId].
 */
class OldKeyRemoval(
    val serverId: String,
    val body: String,
    val label: String,
    val line: String = "",
)
