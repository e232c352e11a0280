package org.zalvotix.admin.domains

/**
 * A [DnsNet] that does no networking: no resolvers, no addresses and no
 * answers.
 */
object NoDns : DnsNet {
    override fun systemResolvers(): List<String> = emptyList()
    override fun addressesOf(host: String): List<String> = emptyList()
    override fun exchange(server: String, packet: ByteArray, tcp: Boolean, timeoutMs: Int): ByteArray? = null
}
