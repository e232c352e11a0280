package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerScope

class DomainsHub(internal val c: Controller) {
    private val inventory = mutableStateMapOf<String, List<HostDomain>>()
    val live = mutableStateMapOf<String, LiveFacts>()

    /** Server id -> domain names linked to that server. Read by [serversOf] and [homeOf], and
     *  part of the names [allNames] returns. */
    private val serverDomains = mutableStateMapOf<String, List<String>>()
    private val liveBusy = HashSet<String>()

    class RdapFacts(
        val registrar: String?,
        val expires: String?,
    )
    private val rdap = mutableStateMapOf<String, RdapFacts>()

    companion object

    /** Every known domain name: what servers report, what was entered by hand (the managed list),
     *  and what servers are linked to. Lowercased, without duplicates, sorted. */
    private fun allNames(): List<String> =
        (inventory.values.flatten().map { it.name } + c.settings.domains.map { it.name } +
            serverDomains.values.flatten()).map { it.lowercase() }.distinct().sorted()

    /** Looks up RDAP for every name and refreshes live facts older than half an hour in the
     *  background. [force] also drops RDAP answers that came back empty and refreshes every name. */
    fun refreshLive(force: Boolean) {
        // Forget RDAP answers with neither registrar nor expiry, so they are looked up again.
        if (force) rdap.keys.filter { d -> rdap[d]?.let { it.registrar == null && it.expires == null } == true }
            .forEach { rdap.remove(it) }
        for (d in allNames()) {
            lookRdap(d)
            val have = live[d]
            // 30 * 60 * 1000 = 1,800,000 ms, i.e. facts younger than half an hour are kept unless
            // forced.
            if (!force && have != null && c.p.now() - have.at < 30 * 60 * 1000L) continue   // fresh enough
            // add returns false while a lookup for this name is still running, so one name never
            // has two lookups in flight.
            if (!liveBusy.add(d)) continue
            c.scope.launch {
                // If liveOf throws, the old facts stay in live, and the finally below still clears
                // the busy mark so a later refresh can try again.
                try { live[d] = withContext(c.p.io) { liveOf(d) } }
                finally { liveBusy.remove(d) }
            }
        }
    }

    /** Looks up live facts, one after another, for every name that has none yet; a failed lookup
     *  is skipped. */
    suspend fun ensureLive() {
        for (d in allNames()) {
            if (live[d] != null) continue
            // A failure leaves live[d] unset, so the next call tries that name again.
            runCatching { live[d] = withContext(c.p.io) { liveOf(d) } }
        }
    }

    /** Resolves the nameservers of [d], checks for a DS record, and compares the stored rsets with
     *  what the authoritative servers answer now. Blocking; callers run it off the main thread. */
    internal fun liveOf(d: String): LiveFacts {
        val ns = lookup.nameservers(d)
        // Only names with nameservers are asked for a DS record.
        val dnssec = if (ns.isNotEmpty()) lookup.hasDs(d) else null
        // At most 14 stored rsets are compared: drifted counts those the authoritative servers
        // answered for, drift those with a stored value missing from that answer.
        var drift = 0; var drifted = 0
        if (ns.isNotEmpty()) {
            for (rset in c.settings.dnsOwn[d].orEmpty().take(14)) {
                // A null answer means the authoritative servers did not answer; that rset counts
                // toward neither drifted nor drift.
                val truth = lookup.authoritative(d, Zone.fqdn(rset.name, d), rset.type, ns) ?: continue
                drifted++
                val seen = truth.of(rset.type).map { Zone.norm(rset.type, it.data) }
                // One rset adds at most one to drift, however many of its values are missing.
                if (rset.values.any { it !in seen }) drift++
            }
        }
        return LiveFacts(ns, ns.isNotEmpty(), dnssec, DnsCompany.of(ns), drift, drifted, c.p.now())
    }

    fun managed(name: String): ManagedDomain? = c.settings.domains.firstOrNull { it.name == name.lowercase() }

    /** Servers [d] lives on: by the host of their web URL, by a link to the server, or by the
     *  managed domain's own server settings. */
    fun serversOf(d: String): List<Server> {
        val entry = managed(d)
        return c.servers.filter { s ->
            val host = s.webUrl?.substringAfter("://")?.substringBefore('/')?.substringBefore(':')?.lowercase().orEmpty()
            // The dot in ".$d" makes a subdomain like "shop.example.com" match "example.com" while
            // "badexample.com" does not.
            host == d || host.endsWith(".$d")
                || d in serverDomains[s.id].orEmpty()
                || entry?.serverIds?.contains(s.id) == true
                || entry?.mailServerId == s.id
                || c.settings.domainServers[d.lowercase()] == s.id
        }
    }

    /** The home server of [d]: the one it was linked to by hand, else the first server it is
     *  linked to, else the first one the evidence points at. */
    fun homeOf(d: String): Server? {
        // A hand link to a server id that is no longer in the server list falls through to the
        // other rules.
        c.settings.domainServers[d.lowercase()]
            ?.let { id -> c.servers.firstOrNull { it.id == id } }?.let { return it }
        return c.servers.firstOrNull { serverDomains[it.id].orEmpty().contains(d.lowercase()) }
            ?: ServerScope.evidence(c.servers, managed(d), d).firstOrNull()
    }

    /** Rows homed on [s], and rows homed elsewhere that are also on [s]. */
    fun rowsFor(s: Server): Pair<List<DomainRow>, List<DomainRow>> {
        val all = rows()
        val sites = all.filter { it.home?.id == s.id }
        // Rows homed on s are excluded here, so no row lands in both lists.
        val mail = all.filter { it.home?.id != s.id && it.alsoOn.any { host -> host.id == s.id } }
        return sites to mail
    }

    /** Rows with no home server. */
    fun unlinked(): List<DomainRow> = rows().filter { it.home == null }

    /** Homes [d] on [serverId], or removes its home when null. Homing also clears the name's
     *  left-alone mark; either way the name is no longer a guess. */
    fun link(d: String, serverId: String?) {
        val name = d.lowercase()
        c.updateSettings(c.settings.copy(
            leftAlone = if (serverId == null) c.settings.leftAlone else c.settings.leftAlone - setOf("domain:$name", "domain:$d"),
            domainServers = if (serverId == null) c.settings.domainServers - name else c.settings.domainServers + (name to serverId),
            domainGuessed = c.settings.domainGuessed - name,
        ))
    }

    /** True when [r] has no home and was marked as left alone, under its name as written or
     *  lowercased. */
    fun isElsewhere(r: DomainRow): Boolean =
        r.home == null && ("domain:" + r.name in c.settings.leftAlone || "domain:" + r.name.lowercase() in c.settings.leftAlone)

    /** Rows with no home that were not marked as left alone. */
    fun needServer(rows: List<DomainRow> = rows()): List<DomainRow> =
        rows.filter { it.home == null && !isElsewhere(it) }
}
