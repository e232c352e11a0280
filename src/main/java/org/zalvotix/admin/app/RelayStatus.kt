package org.zalvotix.admin.app

/** What `lp relay status` says, read into numbers. */
class RelayStatus(
    val running: Boolean,
    val version: String,
    val address: String,
    val joined: Int,
    val online: Int,
    val paused: Int,
    val room: Int,
    val devices: Int,
    val perServer: Int,
    val openCodes: Int,
)
