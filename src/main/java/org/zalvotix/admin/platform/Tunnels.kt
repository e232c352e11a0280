package org.zalvotix.admin.platform

/** The system's own VPN list: adding a WireGuard config as a tunnel of this computer. */
interface Tunnels {
    /** Adds [conf] under the file name [name]; returns the line to show the user. */
    fun add(name: String, conf: String): String
}
