package org.zalvotix.admin.platform

import java.net.InetSocketAddress

/**
 * Android [Net]: probes go through [JvmNet]; a direct probe opens its socket on the underlying
 * network from [direct], so a VPN in the way does not answer for the host.
 */
class AndroidNet(private val direct: DirectNetwork) : Net {
    override fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean = JvmNet.tcpOpen(host, port, timeoutMs)

    /** Without a network beneath the VPN, the probe is the ordinary one. */
    override fun tcpOpenDirect(host: String, port: Int, timeoutMs: Int): Boolean {
        val factory = direct.socketFactory() ?: return tcpOpen(host, port, timeoutMs)
        return try {
            factory.createSocket().use { it.connect(InetSocketAddress(host, port), timeoutMs) }
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun localRanges(): List<Pair<String, String>> = JvmNet.localRanges()

    override fun wake(packet: ByteArray, targets: List<String>, port: Int): Boolean = JvmNet.wake(packet, targets, port)
}
