package org.zalvotix.admin.platform

/** What this device is and can do. */
class Device(
    val kind: String = "linux",       // the kind of device
    val canRunSsh: Boolean = true,    // ssh can run here
    val hasSshConfig: Boolean = true, // there is an ssh config here
    val canTerminal: Boolean = true,  // a terminal can be opened here
    val perServerKeys: Boolean = true, // a key per server can be made here
    val model: String = "",           // device model label
)
