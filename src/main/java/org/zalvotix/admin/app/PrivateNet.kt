package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.withContext
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.Cidr

/**
 * Finds the address this device uses to reach a server over a private network, asking in
 * turn the tunnel engine, the managed device's own peer list and the system route table.
 * Routes are only read here, never installed.
 */
class PrivateNet(private val c: Controller) {
    // The answer of the system probe, per server. A miss is remembered the same way.
    private val system = mutableStateMapOf<String, String?>()

    /** One way of reaching a server, with the name of who gave the answer. */
    enum class Via { ENGINE, DEVICE, SYSTEM }
    class Source(val address: String, val via: Via)

    /**
     * Every address this server can hold (its private host, the VPN address, the endpoints
     * of its paired peers, its public `host`), trimmed, kept only if IPv4 and in a private
     * range, without duplicates.
     */
    fun serverAddrs(s: Server): List<String> =
        (listOf(s.privateHost) + listOfNotNull(runCatching { c.sshVpn.vpnAddress(s) }.getOrNull())
                + (s.paired?.addresses ?: emptyList()).map { it.substringAfter("://").substringBefore('/').substringBeforeLast(':') }
                + listOf(s.host))
            .map { it.trim() }
            .filter { isIpv4(it) && isPrivate(it) }
            .distinct()

    /**
     * The own address of a tunnel with a recent handshake and no error whose peers' allowed
     * ranges contain one of the server's addresses (see `serverAddrs`).
     */
    fun fromEngine(s: Server): String? {
        val now = c.p.now() / 1000; val mine = serverAddrs(s)
        if (mine.isEmpty()) return null
        for (stat in c.networks.stats.values) {
            if (!stat.error.isNullOrBlank() || stat.handshake <= 0 || now - stat.handshake >= HANDSHAKE_FRESH) continue
            // The tunnel carries the server if one of its allowed ranges covers a server address.
            val peered = stat.peers.flatMap { it.allowed }.any { a -> mine.any { inCidr(it, a) } }
            if (!peered) continue
            stat.addresses.map { it.substringBefore('/') }.firstOrNull { isIpv4(it) && !isInternal(it) }?.let { return it }
        }
        return null
    }

    /** The managed device's own answer — a peer of its, listing this very server. */
    fun fromDevice(s: Server): String? {
        val net = c.networks.me() ?: return null
        return net.peers?.filter { it.serverId == s.id }?.map { it.address }
            ?.firstOrNull { isIpv4(it) && !isInternal(it) }
    }

    /**
     * Asks the local system for its route to each of the server's addresses and returns the
     * first usable source address. Not asked on Android or where local commands cannot run.
     */
    suspend fun fromSystem(s: Server): String? {
        if (!osAsked()) return null
        for (p in serverAddrs(s)) {
            val r = withContext(c.p.io) {
                runCatching { c.p.local.run(listOf("", "", "", "", p), timeoutMs = 5_000) }.getOrNull()
            } ?: continue
            if (r.exit == 0) routeSrc(r.out)?.let { return it }
        }
        return null
    }

    suspend fun addressFor(s: Server): Source? {
        fromEngine(s)?.let { return Source(it, Via.ENGINE) }
        fromDevice(s)?.let { return Source(it, Via.DEVICE) }
        fromSystem(s)?.let { return Source(it, Via.SYSTEM) }
        return null
    }

    /** Asks the system again for every server and remembers each answer, misses included. */
    suspend fun refresh() { c.servers.toList().forEach { system[it.id] = fromSystem(it) } }

    /** The known route — but never the question. Close enough for the list's dot. */
    fun onNetwork(s: Server): Boolean = fromEngine(s) != null || system[s.id] != null

    // The system route table is only asked off Android, where local commands can run.
    private fun osAsked() = c.p.device.kind != "android" && c.p.device.canRunSsh

    companion object {
        // A handshake older than this many seconds no longer counts as live.
        private const val HANDSHAKE_FRESH = 180L
        /** Whether the address lies in a private or shared (CGNAT) range. */
        fun isPrivate(a: String): Boolean {
            val o = a.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (o.size != 4) return false
            return when {
                o[0] == 10 -> true
                o[0] == 100 && o[1] in 64..127 -> true      // CGNAT
                o[0] == 192 && o[1] == 168 -> true
                o[0] == 172 && o[1] in 16..31 -> true
                else -> false
            }
        }
        fun isIpv4(a: String): Boolean =
            a.split(*charArrayOf()).let { p -> p.size == 4 && p.all { it.toIntOrNull()?.let { n -> n in 0..255 } == true } }

        /** Loopback, link-local or 192.0.0.x addresses, which say nothing about reach. */
        fun isInternal(a: String): Boolean {
            val o = a.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            return o.size == 4 && (o[0] == 127 || (o[0] == 169 && o[1] == 254) || (o[0] == 192 && o[1] == 0 && o[2] == 0))
        }
        /**
         * Whether `addr` overlaps the range `mask`. A mask of zero bits never matches.
         */
        fun inCidr(addr: String, mask: String): Boolean {
            val m = Cidr.parse(mask) ?: return false
            if (m.bits <= 0) return false   // a catch-all mask is not an overlap label
            val a = Cidr.parse(addr) ?: return false
            return m.overlaps(a)
        }
        /**
         * The source address from the first non-blank line of route output, unless that
         * route goes via a gateway or is unreachable, blackhole or prohibit.
         */
        fun routeSrc(out: String): String? {
            val def = out.lineSequence().firstOrNull { it.isNotBlank() }
            if (def == null || Regex("""\bvia\b""").containsMatchIn(def)
                || Regex("""\b(unreachable|blackhole|prohibit)\b""").containsMatchIn(def)) return null
            return Regex("").find(def)?.groupValues?.get(1)
                ?.takeIf { isIpv4(it) && !isInternal(it) }
        }
    }
}
