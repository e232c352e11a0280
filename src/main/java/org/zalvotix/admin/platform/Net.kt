package org.zalvotix.admin.platform

/** Network probes run from this device. */
interface Net {
    fun tcpOpen(host: String, port: Int, timeoutMs: Int): Boolean
    /**
     * Defaults to tcpOpen, so platforms without a separate direct path probe the same way.
     */
    fun tcpOpenDirect(host: String, port: Int, timeoutMs: Int): Boolean =
        tcpOpen(host, port, timeoutMs)

    /** Private network ranges this device can use for LAN checks. */
    fun localRanges(): List<Pair<String, String>> = emptyList()

    /**
     * Send a Wake-on-LAN magic packet directly from this device. [packet] is the
     * UDP payload; [targets] are the addresses to send it to on [port].
     * False where the platform can't send one.
     */
    fun wake(packet: ByteArray, targets: List<String>, port: Int = 9): Boolean = false
}
