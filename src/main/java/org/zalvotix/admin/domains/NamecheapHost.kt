/*
 * Runs DNS records, name servers, availability checks, prices and registration against Namecheap.
 * Each public method builds a parameter map and goes through call, which adds the login fields,
 * sends the form and throws a DnsException unless the reply carries Status="OK". Callers then pick
 * attributes out of the body with Xml.tags. Reads group host entries into zone sets with
 * Zone.group, and write re-reads the live host list before sending its replacement.
 */
package org.zalvotix.admin.domains

import java.net.URLEncoder
import org.zalvotix.admin.platform.Http

/**
 * DNS host and domain seller backed by Namecheap's XML API. Every command is a form POST to
 * `xml.response` carrying the API user, key and the client address Namecheap has allowed.
 * Namecheap replaces a domain's host records as one list, so a write sends the whole list back.
 */
class NamecheapHost(
    private val http: Http,
    apiUser: String,
    apiKey: String,
    clientIp: String,
    base: String = "https://api.namecheap.com",
) : DnsHost {
    override val id: String = "namecheap"
    override val name: String = "Namecheap"
    private val base = base.trimEnd('/')

    /** The login the API calls carry. */
    class Creds(val apiUser: String, val apiKey: String, val clientIp: String)
    /**
     * Built once from the constructor arguments; call also sends apiUser as UserName.
     */
    val creds = Creds(apiUser, apiKey, clientIp)

    /** Whether the domain uses Namecheap's own name servers, and the ones it uses otherwise. */
    class NsState(val usingOurDns: Boolean, val servers: List<String>)

    /** Whether a name is free, and its first-year and renewal prices. */
    class Check(val available: Boolean, val premium: Boolean, val price: Double?, val renewal: Double?, val currency: String)

    override fun supports(type: String) = type in SUPPORTED

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** One command; the answer's body when Namecheap says OK, else its errors as a DnsException. */
    private fun call(command: String, params: Map<String, String> = emptyMap()): String {
        // A key in params that repeats one of the login fields replaces it, because map + keeps
        // the right-hand value.
        val form = linkedMapOf(
            "ApiUser" to creds.apiUser, "ApiKey" to creds.apiKey, "UserName" to creds.apiUser,
            "ClientIp" to creds.clientIp, "Command" to command,
        ) + params
        // Any failure of the request itself becomes a DnsException with no status code.
        val r = try {
            http.request("POST", "$base/xml.response",
                mapOf("Content-Type" to "application/x-www-form-urlencoded"),
                form.entries.joinToString("&") { "${enc(it.key)}=${enc(it.value)}" })
        } catch (_: Exception) {
            throw DnsException("Couldn't reach Namecheap. Check your internet connection.")
        }
        if (!r.ok()) throw DnsException("Namecheap answered with an error (${r.code}).", r.code)
        // An HTTP success can still be a refusal; the error text shown is cut to 200 characters,
        // but said keeps the full text, or null when there is none.
        if (!Regex("""<ApiResponse[^>]*Status="OK"""").containsMatchIn(r.body)) {
            val said = Xml.errors(r.body).joinToString(" ").trim()
            throw DnsException(if (said.isEmpty()) "Namecheap gave an answer this app does not understand."
                else "Namecheap refused: ${said.take(200)}", said = said.ifEmpty { null })
        }
        return r.body
    }

    /**
     * Splits at the first dot, e.g. "Example.co.uk." gives SLD "example" and TLD "co.uk".
     */
    private fun sldTld(domain: String): Map<String, String> {
        val d = domain.lowercase().trimEnd('.')
        return mapOf("SLD" to d.substringBefore('.'), "TLD" to d.substringAfter('.'))
    }

    /**
     * Asks for a single page of at most 100 domains and skips entries without a Name. hostsDns is
     * false when IsOurDNS is absent, but autoRenew and privacy stay null.
     */
    override fun domains(): List<HostDomain> =
        Xml.tags(call("namecheap.domains.getList", mapOf("PageSize" to "100")), "Domain").mapNotNull { t ->
            val n = t["Name"]?.lowercase() ?: return@mapNotNull null
            HostDomain(n, registered = true, hostsDns = t["IsOurDNS"].equals("true", true),
                expires = t["Expires"], autoRenew = t["AutoRenew"]?.equals("true", true),
                privacy = t["WhoisGuard"]?.equals("ENABLED", true))
        }

    private class Host(val name: String, val type: String, val address: String, val mxPref: String, val ttl: Int)

    /**
     * A blank host name becomes "@", and a missing or non-numeric TTL falls back to 1800.
     */
    private fun hosts(domain: String): List<Host> =
        Xml.tags(call("namecheap.domains.dns.getHosts", sldTld(domain)), "host").map { t ->
            Host(t["Name"].orEmpty().ifEmpty { "@" }.lowercase(), t["Type"].orEmpty().uppercase(),
                t["Address"].orEmpty(), t["MXPref"].orEmpty(), t["TTL"]?.toIntOrNull() ?: 1800)
        }

    /** The zone value of a host record: MX carries its preference in front. */
    private fun valueOf(h: Host) = if (h.type == "MX") "${h.mxPref.ifBlank { "10" }} ${h.address}" else h.address

    override fun read(domain: String): HostZone {
        // Each host becomes (name, type, (ttl, value)) so that Zone.group can gather records
        // sharing a name and type into one set.
        val sets = Zone.group(hosts(domain).map { Triple(it.name, it.type, it.ttl to valueOf(it)) })
        // Sets of supported types not in Zone.managedTypes are editable, and all other sets are
        // returned as locked.
        val (editable, locked) = sets.partition { it.type in SUPPORTED && it.type !in Zone.managedTypes }
        return HostZone(editable, locked)
    }

    override fun write(domain: String, changes: List<Change>) {
        // With no changes, no request is made at all.
        if (changes.isEmpty()) return
        // Change keys are matched against "name|type" strings, so only host records whose pair
        // appears in touched are left out of kept.
        val touched = changes.map { it.key }.toSet()
        // Records of sets not changed go back as Namecheap holds them.
        val kept = hosts(domain).filter { "${it.name}|${it.type}" !in touched }
        // Every row is [name, type, address, pref, ttl]. A change whose after is null adds
        // nothing, so its records vanish from the list sent.
        val out = kept.map { listOf(it.name, it.type, it.address, it.mxPref, it.ttl.toString()) } +
            changes.mapNotNull { it.after }.flatMap { s ->
                s.values.map { v ->
                    if (s.type == "MX") {
                        // "10 mail.example.com" gives pref "10" and address "mail.example.com". A
                        // value without whitespace yields an empty address, with the whole value
                        // as pref.
                        val p = v.trim().split(Regex("\\s+"), limit = 2)
                        listOf(s.name, s.type, p.getOrElse(1) { "" }, p[0], s.ttl.toString())
                    } else listOf(s.name, s.type, v, "", s.ttl.toString())
                }
            }
        val params = LinkedHashMap(sldTld(domain))
        // Namecheap numbers records from 1, and each row destructures through List's component1 to
        // component5.
        out.forEachIndexed { i, (host, type, address, pref, ttl) ->
            val n = i + 1
            params["HostName$n"] = host
            params["RecordType$n"] = type
            params["Address$n"] = address
            if (type == "MX") params["MXPref$n"] = pref
            params["TTL$n"] = ttl
        }
        // EmailType goes out only when at least one MX row is sent.
        if (out.any { it[1] == "MX" }) params["EmailType"] = "MX"
        call("namecheap.domains.dns.setHosts", params)
    }

    fun nameserverState(domain: String): NsState {
        val body = call("namecheap.domains.dns.getList", sldTld(domain))
        // A missing result tag or attribute reads as false, because a null receiver's equals gives
        // false here.
        val using = Xml.tags(body, "DomainDNSGetListResult").firstOrNull()?.get("IsUsingOurDNS").equals("true", true)
        // Name servers are unescaped, trimmed and lowercased, and empty entries are dropped.
        val servers = Regex("""<Nameserver>([^<]*)</Nameserver>""").findAll(body)
            .map { Xml.unescape(it.groupValues[1]).trim().lowercase() }.filter { it.isNotEmpty() }.toList()
        return NsState(using, servers)
    }

    override fun nameservers(domain: String): List<String> = nameserverState(domain).servers

    fun setDefaultNameservers(domain: String) {
        call("namecheap.domains.dns.setDefault", sldTld(domain))
    }

    fun setNameservers(domain: String, servers: List<String>) {
        // The list goes out as one comma-separated value.
        call("namecheap.domains.dns.setCustom", sldTld(domain) + ("Nameservers" to servers.joinToString(",")))
    }

    /** The one-year price Namecheap asks for [action] (REGISTER or RENEW) on a name ending, with its currency. */
    private fun price(tld: String, action: String): Pair<Double?, String> {
        val body = call("namecheap.users.getPricing",
            mapOf("ProductType" to "DOMAIN", "ActionName" to action, "ProductName" to tld))
        // Only the one-year row counts. YourPrice is preferred over Price, the price is null when
        // there is no such row, and the currency falls back to USD.
        val p = Xml.tags(body, "Price").firstOrNull { it["Duration"] == "1" }
        return (p?.get("YourPrice") ?: p?.get("Price"))?.toDoubleOrNull() to (p?.get("Currency") ?: "USD")
    }

    fun checkDomain(domain: String): Check {
        val d = domain.lowercase()
        val r = Xml.tags(call("namecheap.domains.check", mapOf("DomainList" to d)), "DomainCheckResult").firstOrNull()
            ?: throw DnsException("Namecheap gave an answer this app does not understand.")
        val available = r["Available"].equals("true", true)
        val premium = r["IsPremiumName"].equals("true", true)
        // Taken or premium names return without the two pricing calls, with null prices.
        if (!available || premium) return Check(available, premium, null, null, "USD")
        val tld = d.substringAfter('.')
        val (first, currency) = price(tld, "REGISTER")
        val (renewal, _) = price(tld, "RENEW")
        return Check(true, false, first, renewal, currency)
    }

    /** Registers the name for one year with [owner] as every contact; Namecheap's order id. */
    fun createDomain(domain: String, owner: OwnerDetails): String {
        val params = linkedMapOf("DomainName" to domain.lowercase(), "Years" to "1",
            "AddFreeWhoisguard" to "yes", "WGEnabled" to "yes")
        // The same owner fills all four contact roles; the organisation is sent only when it is
        // not blank.
        for (role in listOf("Registrant", "Tech", "Admin", "AuxBilling")) {
            params["${role}FirstName"] = owner.firstName
            params["${role}LastName"] = owner.lastName
            params["${role}Address1"] = owner.line1
            params["${role}City"] = owner.city
            params["${role}StateProvince"] = owner.state
            params["${role}PostalCode"] = owner.zip
            params["${role}Country"] = owner.country
            params["${role}Phone"] = owner.phone
            params["${role}EmailAddress"] = owner.email
            if (owner.organisation.isNotBlank()) params["${role}OrganizationName"] = owner.organisation
        }
        val r = Xml.tags(call("namecheap.domains.create", params), "DomainCreateResult").firstOrNull()
        // uncertain is true only when no DomainCreateResult came back at all, not when Namecheap
        // answered Registered other than true.
        if (r == null || !r["Registered"].equals("true", true))
            throw DnsException("Namecheap did not register $domain.", uncertain = r == null)
        // The OrderID is used, or the DomainID without one, or an empty string without either.
        return r["OrderID"] ?: r["DomainID"].orEmpty()
    }

    companion object {
        /**
         * Both supports and read use this set, so a type missing here is neither offered nor
         * editable.
         */
        val SUPPORTED = setOf("A", "AAAA", "CNAME", "MX", "TXT", "CAA", "NS")
    }
}
