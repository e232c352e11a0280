package org.zalvotix.admin.platform

/** Platforms whose system VPN list the app can't write to: nothing is added. */
object NoTunnels : Tunnels {
    override fun add(name: String, conf: String): String =
        "This device can't add it to its VPNs by itself. Use the QR code instead."
}
