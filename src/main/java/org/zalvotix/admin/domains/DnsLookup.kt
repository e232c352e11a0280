package org.zalvotix.admin.domains

/**
 * A stub resolver: asks a resolver and reads the answer. Tries the given server or every
 * resolver the system reports, and re-asks over TCP when a UDP reply comes back truncated.
 * A name no resolver answered is reported as not reached, which is different from
 * *does not exist*.
 */
class DnsLookup(
    private val net: DnsNet,
    private val timeoutMs: Int = 3000,
    /** Optional public resolver, consulted first when no specific server is asked. */
    private val public: PublicDns? = null,
) {
    /** Whether a public resolver is configured. */
    val hasPublic: Boolean get() = public != null

    private var next = 1000

    /** The next query id, truncated to 16 bits. */
    private fun id(): Int {
        // The counter keeps rising, but the mask wraps the id to 16 bits, so 65536 becomes 0.
        return next++ and 0xFFFF
    }

    /** One question/answer exchange. Pass a single `server` to ask exactly that box; when
     *  null, the public resolver (if set) is asked first, then the system resolvers.
     *  `recurse` sets the RD bit. */
    fun ask(name: String, type: String, server: String? = null, recurse: Boolean = true): Answer {
        // A public answer is returned at once, and the system resolvers are not asked. This
        // happens only when no server is given.
        if (server == null) public?.ask(name, type)?.let { return it }
        val chain = if (server != null) listOf(server) else net.systemResolvers()
        for (srv in chain) {
            val q = DnsWire.query(id(), name, type, recurse = recurse)
            var raw: DnsReply? = net.exchange(srv, q, tcp = false, timeoutMs)
                ?.let { DnsWire.parse(it) }
            if (raw?.truncated == true) {                 // truncated: re-ask over TCP
                // If the TCP retry fails, the truncated UDP reply is kept instead of being lost.
                raw = net.exchange(srv, q, tcp = true, timeoutMs)?.let { DnsWire.parse(it) } ?: raw
            }
            val r = raw
            // NOERROR (0) or NXDOMAIN (3) are real answers; any other reply tries the next resolver.
            if (r != null && (r.rcode == 0 || r.rcode == 3)) {
                // With a public resolver set, local addresses from system resolvers are dropped.
                val filtered = if (server == null && public != null) {
                    r.answers.filterNot { (it.type == "A" || it.type == "AAAA") && PublicDns.isLocal(it.data) }
                } else r.answers
                // A reply left empty only by the filter is not taken as an answer; try the next resolver.
                if (server == null && public != null && filtered.isEmpty() && r.answers.isNotEmpty()) continue
                return Answer(true, r.rcode, filtered)
            }
        }
        // An rcode of -1 with reached=false keeps "unreachable" apart from NXDOMAIN (3).
        return Answer(false, -1, emptyList())  // no resolver answered
    }

    /**
     * The NS set for [domain], with trailing dots removed, distinct and sorted.
     * Empty when nothing answers.
     */
    fun nameservers(domain: String): List<String> =
        ask(domain, "NS").of("NS")
            .map { it.data.trim('.') }.distinct().sorted()

    /**
     * Whether DS records exist for [domain]:
     *
     *  - `true`  — a resolver answered with DS records.
     *  - `false` — a resolver answered without any.
     *  - `null`  — no resolver could be reached.
     */
    fun hasDs(domain: String): Boolean? {
        val a = ask(domain, "DS")
        return if (!a.reached) null else a.of("DS").isNotEmpty()
    }

    /** Each NS host resolved to its addresses, then asked for [name]/[type] directly. */
    fun authoritative(domain: String, name: String, type: String,
                      ns: List<String> = nameservers(domain)): Answer? {
        for (host in ns) {
            for (ip in net.addressesOf(host)
                    .sortedBy { it.contains(':') }) {   // IPv4 first
                // Without the RD bit, the server answers from its own data.
                val a = ask(name, type, server = ip, recurse = false)
                // The first reply ends the search, even one with NXDOMAIN or no records.
                if (a.reached) return a
            }
        }
        // Null when [ns] is empty or no address of any host answered.
        return null
    }
}
