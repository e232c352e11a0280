package org.zalvotix.admin.domains

/**
 * The seam for everything this layer touches the network through: send a packet to a
 * server and wait for the answer, resolve a host's addresses, and list the resolvers the
 * system is currently using.
 */
interface DnsNet {
    /** One question/answer exchange. `tcp=false` sends a UDP datagram; `tcp=true` uses TCP.
     *  Null on any socket error or timeout. */
    fun exchange(server: String, packet: ByteArray, tcp: Boolean, timeoutMs: Int): ByteArray?

    /** The system's current resolvers. */
    fun systemResolvers(): List<String>

    /** The addresses a host name resolves to; empty when it does not resolve. */
    fun addressesOf(host: String): List<String>
}
