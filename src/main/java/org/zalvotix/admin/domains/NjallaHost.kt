package org.zalvotix.admin.domains

import org.zalvotix.admin.njalla.NjallaApi
import org.zalvotix.admin.njalla.NjallaFailure

/**
 * Njalla as a DNS host. It answers only for names registered with it.
 *
 * Everything it has to say about a name is folded into the common [HostZone]
 * shape.
 */
class NjallaHost(private val api: NjallaApi) : DnsHost {

    override val id = "njalla"
    override val name = "Njalla"

    /**
     * Whether records of this type can be managed here.
     */
    override fun supports(type: String): Boolean = type in SUPPORTED

    /**
     * Runs an API call, turning a [NjallaFailure] into the shared [DnsException].
     */
    internal fun <T> run(f: () -> T): T = try {
        f()
    } catch (e: NjallaFailure) {
        throw DnsException(e.message ?: "", e.code, e.link)
    }

    /**
     * The domains registered on this account, sorted by name.
     */
    override fun domains(): List<HostDomain> =
        run { api.domains() }
            .map { HostDomain(it.name, registered = true, expires = it.expiry, hostsDns = true) }
            .sortedBy { it.name }

    /**
     * The nameservers Njalla answers from.
     *
     * Read from the domain's own apex records. When none can be read, Njalla's
     * defaults are given.
     */
    override fun nameservers(domain: String): List<String> =
        runCatching {
            run { api.records(domain) }
                .filter { it.type == "" && it.name == "@" }
                .map { it.content.trimEnd(*charArrayOf()) }
        }.getOrDefault(emptyList()).ifEmpty { DEFAULT_NS }

    /**
     * Njalla gives a zone only to names registered with it, so any other name
     * is sent there to be registered or moved.
     */
    override fun createZone(domain: String): ZoneMake {
        val hit = domains().find { it.name == domain.lowercase() }
        return when {
            hit != null -> ZoneMake.Made(nameservers(domain), already = true)
            else -> ZoneMake.Unavailable(
                "Njalla only answers DNS for domains registered with it. Register the name there, or move it to Njalla first.",
                url = "https://njal.la/domains/",
            )
        }
    }

    /**
     * The record's value as the shared zone model writes it, with the
     * priority Njalla keeps apart put in front where it applies.
     */
    private fun valueOf(r: org.zalvotix.admin.njalla.NjallaRecord): String =
        if (r.type == "") "${r.prio ?: 0} ${r.content}" else r.content

    override fun read(domain: String): HostZone {
        val records = run { api.records(domain) }
            .map { Triple(it.name, it.type, it.ttl to valueOf(it)) }
        // Sets this host can edit are managed; everything else is kept as it is.
        val all = Zone.group(records)
        val unmanaged = all.filterNot {
            it.type in SUPPORTED && it.type !in Zone.managedTypes &&
                (it.name != "@" || it.type != "")
        }
        return HostZone(all - unmanaged.toSet(), unmanaged)
    }

    /**
     * One message for each mail priority Njalla does not accept.
     */
    override fun conflicts(zone: HostZone, changes: List<Change>): List<String> {
        val out = mutableListOf<String>()
        for (c in changes) {
            if (c.type != "") continue
            for (v in c.after?.values.orEmpty()) {
                val pri = v.trim().split(Regex("")).firstOrNull()
                    ?.toIntOrNull() ?: continue
                if (pri !in NjallaApi.PRIORITIES) out +=
                    "Njalla only takes a mail priority of ${NjallaApi.PRIORITIES.joinToString(", ")}. " +
                        "${c.name} has $pri."
            }
        }
        return out
    }

    /**
     * Splits our value into the content and the priority Njalla keeps apart.
     */
    private fun content(type: String, v: String): Pair<String, Int?> {
        fun withPriority(): Pair<String, Int?> {
            val parts = v.trim().split(Regex(""), limit = 2)
            val pri: Int = parts[0].toIntOrNull() ?: 10
            return Pair(parts.getOrElse(1) { "" }.trimEnd(*charArrayOf()), pri)
        }
        return when (type) {
            "" -> withPriority()
            "", "CNAME" -> Pair(v.trimEnd(*charArrayOf()), null)
            else -> Pair(v, null)
        }
    }

    override fun write(domain: String, changes: List<Change>) {
        if (changes.isEmpty()) return
        val d = domain.lowercase()
        val live = run { api.records(d) }
        for (c in changes) {
            val found = live
                .filter { it.name == c.name && it.type == c.type }
                .map { it to Zone.norm(c.type, valueOf(it)) }
            val want = c.after?.values.orEmpty()
            // The wanted TTL, snapped to one Njalla accepts.
            val ttl = c.after?.let { NjallaApi.snapTtl(it.ttl) }

            for ((rec, v) in found) if (v !in want) run { api.removeRecord(d, rec.id) }
            val keep = found.filter { (_, v) -> v in want }

            if (ttl != null) keep.forEach { (rec, v) ->
                if (rec.ttl != ttl) {
                    val (content, pri) = content(c.type, v)
                    run { api.editRecord(d, rec.id, c.name, c.type, content, ttl, pri) }
                }
            }

            // Wanted values that are not there yet are added.
            for (v in want) if (keep.none { (_, k) -> k == v }) {
                val (content, pri) = content(c.type, v)
                run {
                    api.addRecord(d, c.name, c.type, content, ttl ?: 10800, pri)
                }
            }
        }
    }

    companion object {
        val SUPPORTED = setOf("", "AAAA", "", "", "", "", "")

        /** Njalla's own nameservers. */
        val DEFAULT_NS = listOf("1-you.njalla.no", "2-can.njalla.in", "3-get.njalla.fo")
    }
}
