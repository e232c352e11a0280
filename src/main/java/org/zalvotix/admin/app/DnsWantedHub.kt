package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.zalvotix.admin.domains.CheckState
import org.zalvotix.admin.domains.DnsLookup
import org.zalvotix.admin.domains.Edit
import org.zalvotix.admin.domains.EditMode
import org.zalvotix.admin.domains.MailCheck
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Templates
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.Server

/**
 * What the user wants published, held against what the zone host has, for every
 * domain linked to a server.
 */
class DnsWantedHub(val c: Controller) {

    internal val lookup: DnsLookup
        get() = c.worldDns

    val rows = mutableStateMapOf<String, List<WantedRow>>()
    /** When each server was last checked, so the user can see how trustworthy
     * the list is. */
    val checkedAt = mutableStateMapOf<String, Long>()

    /** The public address names should point at, if we know one. Falls back to the
     * last address seen. Never a private or VPN address. Null when we do not know
     * one yet. */

     fun ipOf(s: Server): String? {
        val live = liveIpOf(s)
        if (live != null) {
            c.netOwners.rememberIp(s.id, live)
            return live
        }
        return c.netOwners.lastIpOf(s.id)
    }
    /** Ask where the server is right now, in preference order: the address OVH
     * has on file, its host or SSH target, the paired machine's IPv4, the paired
     * addresses, the public IPv4 the server reported, then the backup server's
     * public endpoint. */

     private fun liveIpOf(s: Server): String? {
        val real = "".toRegex()
        fun pub(v: String?) = v?.takeIf { it.matches(real) && !Commands.isPrivateAddress(it) && !PairHub.isVpnAddress(it) }
        s.provider.serviceName?.let { svc -> c.ovh.remote[svc]?.ip?.let { return@liveIpOf it } }
        val paired = (s.host?.takeIf(String::isNotBlank)
            ?: Commands.sshTarget(s, c.hosts)?.first
            ?: s.host)?.takeIf { it.matches(real) && !Commands.isPrivateAddress(it) && !PairHub.isVpnAddress(it) }
        if (paired != null) return paired
        pub(c.pair.machine[s.id]?.ipv4)?.let { return@liveIpOf it }
        s.paired?.addresses?.forEach { pub(it.substringAfter("://").substringBefore('/').substringBeforeLast(':'))?.let { v4 -> return@liveIpOf v4 } }
        return pub(c.status[s.id]?.publicV4)
            ?: c.backupServers.doc(s)?.publicEndpoint?.let { NetworksHub.endpointHost(it) }?.takeIf { it.matches(real) && !Commands.isPrivateAddress(it) && !PairHub.isVpnAddress(it) }
    }

    /** The managed domains linked to this server. */

     fun domainsOf(s: Server): List<String> {
        val managed = c.domains.rowsFor(s).first.map { it.name }
        return managed
    }

    /** The records each domain of this server should have, by what the domain is for. */

     fun wanted(s: Server): Map<String, List<Edit>> {
        val ip = ipOf(s) ?: return emptyMap()
        val apps = c.pair.tiles[s.id].orEmpty()
            .mapNotNull { it.address?.substringAfter("://")?.substringBefore('/')?.substringBefore(':') }.map { it.lowercase() }
        return domainsOf(s).associateWith { d ->
            val type = purposeOf(d)
            if (type == PARKED) return@associateWith emptyList()
            if (type == EMAIL) {
                val mailRecords = Templates.mail(MailSpec(d, "mail.$d", ip)).edits
                    .filter { !it.optional && it.type in setOf("", "", "") }
                return@associateWith (mailRecords + Edit("@", "", EditMode.ADD, 3600, listOf("0 issue \"letsencrypt.org\""), why = "Only Let's Encrypt may issue certificates for $d"))
                    .distinctBy { "${it.name}|${it.type}|${it.values}" }
            }
            val hasApps = apps.any { it.endsWith(".$d") }
            buildList {
                add(Edit("@", "", EditMode.ADD, 3600, listOf(ip), why = "$d goes to ${s.name}"))
                if (hasApps || s.runsZalvoTix == true) {
                    add(Edit("*", "", EditMode.ADD, 3600, listOf(ip), why = "Every app name under $d goes to ${s.name}"))
                }
                add(Edit("@", "", EditMode.ADD, 3600, listOf("0 issue \"letsencrypt.org\""), why = "Only Let's Encrypt may issue certificates for $d"))
                c.domains.managed(d)?.let { link ->
                    if (link.mail && (link.mailServerId == null || link.mailServerId == s.id)) {
                        Templates.mail(MailSpec(d, "mail.$d", ip)).edits
                            .filter { !it.optional && it.type != "" && !(it.name == "@" && it.type == "") }
                            .forEach(::add)
                    }
                }
            }.distinctBy { "${it.name}|${it.type}|${it.values}" }
        }
    }

    /** What the domain is for: a site, mail, or a name pointed at nothing yet.
     * A site unless set otherwise. */

     fun purposeOf(d: String): String = c.settings.domainPurpose[d.lowercase()] ?: SITE

     fun setPurpose(s: Server, d: String, purpose: String) {
        c.updateSettings(c.settings.copy(domainPurpose = c.settings.domainPurpose
            .toMutableMap().also { if (purpose == SITE) it.remove(d.lowercase()) else it[d.lowercase()] = purpose }))
        c.scope.launch { check(s) }
    }

    /** A warning the user has looked at and kept on purpose. */

     fun isAccepted(d: String, group: String) = "${d.lowercase()}|$group" in c.settings.acceptedItems

     /** Keeps the warning group [group] of [d] accepted when [on], else not. */
     fun setAccepted(s: Server, d: String, group: String, on: Boolean) {
        if (isAccepted(d, group) != on) toggleAccepted(s, d, group)
    }

     fun toggleAccepted(s: Server, d: String, group: String) {
        val key = "${d.lowercase()}|$group"
        val on = key !in c.settings.acceptedItems
        val accepted = c.settings.acceptedItems
        c.updateSettings(c.settings.copy(acceptedItems = if (on) accepted + key else accepted - key))
        rows[s.id] = rows[s.id]?.map {
            if (it.domain == d && it.group == group) WantedRow(it.domain, it.edit, it.state, it.found, it.owned, on) else it
        } ?: return
    }

    /** Reads what is published for every wanted record of this server. Returns why
     * nothing could be checked. */

    suspend fun check(s: Server): String? {
        val wanted = wanted(s)
        if (wanted.isEmpty()) {
            val noIp = ipOf(s) == null
            return if (noIp) "${s.name} has no public address to point names at."
                else "No domain is linked to ${s.name}."
        }
        val checked = ArrayList<WantedRow>()
        withContext(c.p.io) {
            wanted.forEach { (domain, edits) ->
                val row = c.domains.row(domain)
                val read = c.domains.engineFor(domain)?.let { engine ->
                    runCatching { engine.host.read(c.domains.zoneOf(domain)).rrsets }.getOrNull()
                }
                edits.forEach { e ->
                    val (state, found) = e.check(lookup, domain)
                    val (real, text) = fromZone(e.copy(name = c.domains.inZone(domain, e.name)), state, found, read)
                    checked += WantedRow(domain, e, real, text, row?.ours == true, isAccepted(domain, groupKey(e.type)))
                }
            }
        }
        rows[s.id] = checked
        checkedAt[s.id] = c.p.now()
        return null
    }

    /** What the public DNS answers for this record, asked the way the mail check asks:
     * the domain's own name servers first, then the resolver. */
    private fun Edit.check(lookup: DnsLookup, domain: String): Pair<CheckState, String> =
        MailCheck.run(listOf(copy(mode = EditMode.ADD)), domain, "", null, lookup).first().let { it.state to it.found }

    /** Whether [d] is linked to this server on purpose. A guessed link does not
     * count, so nothing is written to its DNS until then. */
    fun linkedTo(s: Server, d: String): Boolean =
        c.settings.domainServers[d.lowercase()] == s.id && d.lowercase() !in c.settings.domainGuessed

    /** Records that are only written when the zone was read and holds nothing
     * under that name. */
    private fun guarded(e: Edit) = e.name == "*" && (e.type == "" || e.type == "AAAA") || e.type == ""

    /** Why the last [apply] wrote nothing, when it wrote nothing. */
    var note: String? = null; private set

    /** The domains of this server whose records can be edited from here. */
    fun editable(s: Server) = domainsOf(s).filter { c.domains.canEdit(it) }

    /** Writes the missing records, then checks again.
     * [onStep] is told each stage of the work (read, write, verify)
     * so the screen can show a progress line. */
    suspend fun apply(s: Server, onStep: (String) -> Unit = {}, only: String? = null): String? {
        onStep("read")
        val rows = rows[s.id] ?: (check(s)?.let { return it }.let { this.rows[s.id].orEmpty() })
        note = null
        val failures = mutableListOf<String>()
        val settled = mutableListOf<String>()
        val wrote = mutableMapOf<String, List<Edit>>()
        rows.groupBy { it.domain }.filterKeys { only == null || it.equals(only, ignoreCase = true) }.forEach { (domain, edits) ->
            val toWrite = edits.mapNotNull { r -> when {
                r.accepted -> null
                r.state == CheckState.MISSING -> r.edit
                r.state == CheckState.DIFFERENT && r.owned -> r.edit.copy(mode = EditMode.SET, explicit = true)
                else -> null
            } }
            if (toWrite.isEmpty()) return@forEach
            if (!linkedTo(s, domain)) {
                failures += "$domain: it isn't linked to ${s.name} yet, so nothing was written. " +
                    "Link it to ${s.name} first, or add the records by hand."
                return@forEach
            }
            onStep("write")
            val engine = c.domains.engineFor(domain)
                ?: return@forEach run { failures += "$domain: its DNS host is not connected" }
            try {
                val zone = c.domains.zoneOf(domain)
                val read = runCatching { withContext(c.p.io) { engine.host.read(zone).rrsets } }.getOrNull()
                val meaning = edits.associateBy { it.edit }
                val vetted = toWrite.filterNot { e ->
                    val r = meaning[e] ?: meaning.entries.firstOrNull { (k, _) ->
                        k.name == e.name && k.type == e.type }?.value
                    // A guarded record is left out when the zone could not be read
                    // or already has records under that name.
                    r?.state == CheckState.MISSING && guarded(e) &&
                        (read == null || read.any { rr -> rr.name.equals(c.domains.inZone(domain, e.name), ignoreCase = true) &&
                            (rr.type == e.type || (e.name == "*" && rr.type == "CNAME")) })
                }
                if (vetted.isEmpty()) {
                    failures += "$domain: left the wildcard and the padlock alone, because the DNS company " +
                        "already has records there (or could not be read)."
                } else {
                    val result = withContext(c.p.io) {
                        val plan = engine.preview(zone, vetted)
                        when {
                            plan.changes.isEmpty() -> { settled += engine.host.name; "" }
                            plan.canApply -> { engine.apply(zone, plan, "Point $domain at ${s.name}"); null }
                            else -> plan.blockers.firstOrNull() ?: ""
                        }
                    }
                    when (result) {
                        "" -> Unit // nothing to write
                        null -> wrote[domain] = vetted
                        else -> failures += "$domain: $result"
                    }
                }
            } catch (e: Exception) { failures += "$domain: ${e.message ?: "the change failed"}" }
        }
        onStep("verify")
        check(s)
        wrote.forEach { (d, edits) -> markManaged(s, d, edits) }
        if (failures.isEmpty() && wrote.isEmpty()) {
            val already = settled.distinct()
            note = if (already.isEmpty()) "Nothing needed changing"
                else "Already set at ${already.joinToString(" and ")} — nothing to change"
        }
        return failures.takeIf { it.isNotEmpty() }?.joinToString(" ")

    }

    suspend fun markManaged(s: Server, domain: String, edits: List<Edit>): Boolean =
        withContext(c.p.io) { markManagedRemote(s, this@DnsWantedHub, domain, edits) }

    suspend fun replace(s: Server, r: WantedRow): String? {
        val engine = c.domains.engineFor(r.domain) ?: return "${r.domain}: its DNS company is not connected, so add it by hand."
        return try {
            val result = withContext(c.p.io) {
                val zone = c.domains.zoneOf(r.domain)
                val plan = engine.preview(zone, listOf(r.edit.copy(name = c.domains.inZone(r.domain, r.edit.name), mode = EditMode.SET, explicit = true)))
                if (plan.canApply) { engine.apply(zone, plan, "Replace ${r.fqdn} for ${s.name}"); null } else plan.blockers.firstOrNull()
            }
            check(s)
            result
        } catch (e: Exception) { e.message ?: "The change failed." }
    }

    /** The page that publishes [domain]: the DNS page of whoever answers for it
     * when that is known, else the page of the company that holds it. */

     fun whereTo(domain: String): String {
        val row = c.domains.row(domain) ?: return "the DNS page of the company that holds $domain"
        return "${row.answeredBy ?: return "the DNS page of the company that holds $domain"}'s DNS page"
    }
    companion object {
        /** An address people use. */
        const val SITE = "site"
        /** An address for mail. Only the mail records and the padlock. */
        const val EMAIL = "email"
        /** A name pointed at nothing yet. No records at all. */
        const val PARKED = "parked"

        /** When the zone was read, the verdict is taken from the zone instead of
         * from the resolver. */
        fun fromZone(e: Edit, state: CheckState, found: String, read: List<RRset>?): Pair<CheckState, String> {
            if (read == null || state == CheckState.OK) return state to found
            val wanted = e.values.map { Zone.norm(e.type, it) }
            val part = if (e.type == "") wanted.first().split(*charArrayOf()).getOrNull(1) else null
            val current = read.filter { it.name.equals(e.name, true) && it.type == e.type }
                .flatMap { it.values }.map { Zone.norm(e.type, it) }
                // When a part was picked out above, only that part has to match.
                .filter { part == null || it.split(*charArrayOf()).getOrNull(1) == part }
            return when {
                wanted.all { it in current } -> CheckState.OK to wanted.first()
                current.isEmpty() -> CheckState.MISSING to "Nothing published"
                else -> CheckState.DIFFERENT to current.joinToString(" | ")
            }
        }

        /** The warning group a record type belongs to. */
        fun groupKey(type: String) = when (type) {
            "A", "AAAA", "CNAME", "ALIAS" -> "points"
            "MX", "TXT", "SRV" -> "mail"
            "CAA" -> ""
            else -> "other"
        }
    }
}
