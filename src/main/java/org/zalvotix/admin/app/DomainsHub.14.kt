package org.zalvotix.admin.app

import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.DnsCompany
import org.zalvotix.admin.domains.HostDomain
import org.zalvotix.admin.domains.NamecheapHost
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.domains.ZoneMake
import org.zalvotix.admin.model.ManagedDomain
import org.zalvotix.admin.provider.ProviderCatalogue

class DomainsHub(private val c: Controller) {
    companion object

    private val inventory: SnapshotStateMap<String, List<HostDomain>> = SnapshotStateMap()

    internal val moveTarget = HashMap<String, String>()

    val moves = SnapshotStateMap<String, DnsMoveState>()

    /** How many times, and how far apart, [continueMove] asks a new zone for its nameservers. */
    private var zoneWaitTries = 12
    private var zoneWaitMs = 5_000L

    private val extras = HashMap<String, List<RRset>>()
    private val afterZones = HashMap<String, suspend () -> Unit>()
    private val switchWhenCopied = HashSet<String>()
    private val copyUnverified = HashSet<String>()
    private val plans = DomainPlans()

    private suspend fun continueMove(d: String, hostId: String, made: ZoneMake.Made, copyFrom: String?) {
        val host = host(hostId) ?: return
        val domain = managed(d) ?: ManagedDomain(d)
        // Drops any earlier entry for the domain, so settings keep one entry per name.
        c.updateSettings(
            c.settings.copy(domains = c.settings.domains.filter { it.name != d } + domain.copy(host = hostId))
        )
        moveTarget[d] = hostId
        var nameservers = made.nameservers
        var tries = 0
        // A new zone may not report its nameservers yet; ask again a limited number of times.
        while (nameservers.isEmpty() && tries++ < zoneWaitTries) {
            nameservers = withContext(c.p.io) { host.nameservers(d) }
            if (nameservers.isEmpty()) delay(zoneWaitMs)
        }
        if (inventory[hostId].orEmpty().none { it.name == d }) {
            inventory[hostId] = inventory[hostId].orEmpty() + HostDomain(d, false, true)
        }
        // Records are copied only from another host or when extra records are queued. Otherwise
        // the status message gets nothing added.
        val copied = if ((copyFrom == null || copyFrom == hostId) && extras[d].orEmpty().isEmpty()) {
            ""
        } else {
            withContext(c.p.io) { copyRecords(d, copyFrom, hostId) }
        }
        extras.remove(d)
        plans.mark(d, "records")
        val after = afterZones[d] ?: plans.afterRecords(d)
        // A failing follow-up step does not stop the move.
        if (after != null) runCatching { after() }
        val atNamecheap = (host("namecheap") as? NamecheapHost) != null &&
            inventory["namecheap"].orEmpty().any { it.name == d && it.registered } &&
            hostId != "namecheap"
        moves[d] = DnsMoveState(
            d,
            hostId,
            MovePhase.SET_NAMESERVERS,
            "Waiting for your registrar. This can take a few hours." + copied,
            nameservers,
            canSwitch = atNamecheap && d !in copyUnverified,
        )
        // remove() is true only if a switch was requested, so the request is used once. The switch
        // also needs known nameservers.
        if (switchWhenCopied.remove(d) && atNamecheap && d !in copyUnverified && nameservers.isNotEmpty()) {
            setAtNamecheap(d)
        }
        watchMove(d)
    }

    /** The company a domain's registered nameservers resolve to, when no linked host
     *  belongs to it. `null` when the domain already uses the target company or a
     *  linked one, or when the company can't be adopted. */
    fun unlinkedDnsCompany(d: String, toId: String): String? {
        val company = try {
            // A failed lookup counts as no known company.
            DnsCompany.of(lookup.nameservers(d))
        } catch (e: Exception) {
            null
        } ?: return null
        val live = DnsCompany.providerId(company) ?: return null
        val base = { x: String -> ProviderCatalogue.baseId(x) }
        if (live == base(toId)) return null
        // ovh, desec and namecheap can always be adopted. Other companies only when their provider
        // is built.
        if (live !in HashSet<String>(setOf("ovh", "desec", "namecheap")) &&
            c.providers.info(live)?.built != true) return null
        // A linked host with the same base id means the company is already in use.
        the@ for (id in hostIds()) {
            if (base(id) != live) continue
            if (host(id) == null) continue@the
            return null
        }
        return live
    }

    fun publicRecords(d: String): List<RRset> {
        val l = lookup
        val out = ArrayList<RRset>()
        for (n in listOf("@", "www", "mail", "autodiscover", "autoconfig", "_dmarc")) {
            val host = if (n == "@") d else "$n.$d"
            for (t in listOf("A", "AAAA", "CNAME", "MX", "TXT")) {
                if (t == "TXT" && n !in HashSet<String>(setOf("@", "_dmarc"))) continue
                if (t == "MX" && n != "@") continue
                val records = l.ask(host, t).of(t)
                if (records.isEmpty()) continue
                // Uses the first record's TTL, clamped to 300..86400 seconds: 60 becomes 300 and
                // 172800 becomes 86400.
                val ttl = records.first().ttl.coerceIn(300, 86400)
                out.add(Zone.rrset(n, t, ttl, records.map { it.data }))
            }
        }
        // A CNAME may not share its name with other records in DNS, so every other type found at a
        // CNAME name is dropped.
        val nameHasCname = out.filter { it.type == "CNAME" }.map { it.name }.toHashSet()
        return out.filter { it.type == "CNAME" || it.name !in nameHasCname }
    }

    var moveEveryMs = 60_000L
    private val moveJobs = HashMap<String, Job>()

    fun watchMove(d: String) {
        // Only one watcher per domain runs at a time.
        if (moveJobs[d]?.isActive == true) return
        moveJobs[d] = c.scope.launch {
            val started = c.p.now()
            var cur = moves[d]
            if (cur == null || cur.phase != MovePhase.SET_NAMESERVERS) return@launch
            // Checks once right away, before the first wait.
            if (checkMove(d)) return@launch
            while (c.p.now() - started <= moveGiveUpMs) {
                delay(moveEveryMs)
                cur = moves[d]
                if (cur == null || cur.phase != MovePhase.SET_NAMESERVERS) return@launch
                if (checkMove(d)) return@launch
            }
        }
    }

}
