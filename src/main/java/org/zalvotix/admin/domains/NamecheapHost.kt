package org.zalvotix.admin.domains

import java.net.URLEncoder
import org.zalvotix.admin.platform.Http

/**
 * Namecheap. Every call is a form POST to its XML API with the account's API user and key and
 * the address the call comes from (Namecheap only answers whitelisted addresses, so [http] may
 * relay the call through one of the user's servers). A domain's records are all written at once:
 * setHosts replaces the whole list, so a write reads the list, changes it and sends it back.
 */
class NamecheapHost(
    private val http: Http,
    apiUser: String,
    apiKey: String,
    clientIp: String,
    base: String = "https://api.namecheap.com",
) : DnsHost {

    /** The account's API login, for calls made outside this class. */
    class Creds(val apiUser: String, val apiKey: String, val clientIp: String)

    /** Where a domain's name servers point: Namecheap's own, or [servers]. */
    class NsState(val usingOurDns: Boolean, val servers: List<String>)

    /** The answer to an availability check, prices per year. */
    class Check(val available: Boolean, val premium: Boolean, val price: Double?, val renewal: Double?, val currency: String)

    val creds = Creds(apiUser, apiKey, clientIp)
    private val url = base.trimEnd('/') + "/xml.response"

    override val id = "namecheap"
    override val name = "Namecheap"

    override fun supports(type: String) = type.uppercase() in SUPPORTED

    /** One API call; throws DnsException with Namecheap's own words when it says no. */
    internal fun call(command: String, params: Map<String, String> = emptyMap()): String {
        val form = (mapOf("ApiUser" to creds.apiUser, "ApiKey" to creds.apiKey, "UserName" to creds.apiUser,
            "ClientIp" to creds.clientIp, "Command" to command) + params)
            .entries.joinToString("&") { (k, v) -> enc(k) + "=" + enc(v) }
        val answer = try {
            http.request("POST", url, mapOf("Content-Type" to "application/x-www-form-urlencoded"), form, 30_000)
        } catch (e: Exception) {
            throw DnsException("Couldn't reach Namecheap. Check your internet connection.")
        }
        val body = answer.body
        if (answer.code in 200..299 && body.contains("Status=\"OK\"")) return body
        val said = Xml.errors(body).firstOrNull()?.trim().orEmpty()
        val lower = said.lowercase()
        throw DnsException(when {
            "ip" in lower && ("whitelist" in lower || "invalid request ip" in lower) ->
                "Namecheap does not accept calls from this address. Add it to the API whitelist at Namecheap."
            "api key" in lower || "apikey" in lower || "username" in lower ->
                "Namecheap does not accept the API user or key. Check them in Providers."
            said.isNotBlank() -> "Namecheap said: ${said.take(160)}"
            answer.code !in 200..299 -> "Namecheap answered with an error (${answer.code})."
            else -> "Namecheap gave an answer this app does not understand."
        }, answer.code)
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    /** The second-level label and the ending of [domain], as Namecheap's calls take them. */
    private fun parts(domain: String): Map<String, String> {
        val d = domain.trim().trimEnd('.').lowercase()
        return mapOf("SLD" to d.substringBefore('.'), "TLD" to d.substringAfter('.'))
    }

    override fun domains(): List<HostDomain> {
        val out = ArrayList<HostDomain>()
        var page = 1
        // 100 a page, at most 100 pages.
        while (page <= 100) {
            val body = call("namecheap.domains.getList", mapOf("Page" to page.toString(), "PageSize" to "100"))
            val found = Xml.tags(body, "Domain")
            found.forEach { t ->
                val n = t["Name"]?.lowercase() ?: return@forEach
                out += HostDomain(
                    name = n, registered = true, hostsDns = t["IsOurDNS"].equals("true", true),
                    expires = t["Expires"]?.let(::isoDate),
                    autoRenew = t["AutoRenew"]?.equals("true", true),
                    privacy = t["WhoisGuard"]?.let { it.equals("ENABLED", true) },
                )
            }
            if (found.size < 100) break
            page++
        }
        return out.sortedBy { it.name }
    }

    /** "MM/DD/YYYY" as "YYYY-MM-DD"; anything else as given. */
    private fun isoDate(s: String): String {
        val m = Regex("""(\d{2})/(\d{2})/(\d{4})""").matchEntire(s.trim()) ?: return s
        return "${m.groupValues[3]}-${m.groupValues[1]}-${m.groupValues[2]}"
    }

    /** Every host entry of [domain] as (name, type, ttl, value), MX values with their preference. */
    private fun hosts(domain: String): List<Triple<String, String, Pair<Int, String>>> =
        Xml.tags(call("namecheap.domains.dns.getHosts", parts(domain)), "host").map { t ->
            val type = t["Type"].orEmpty().uppercase()
            val address = t["Address"].orEmpty()
            val value = if (type == "MX") "${t["MXPref"] ?: "10"} $address" else address
            Triple(t["Name"].orEmpty().ifBlank { "@" }, type, (t["TTL"]?.toIntOrNull() ?: 1800) to value)
        }

    override fun read(domain: String): HostZone {
        val sets = Zone.group(hosts(domain))
        val (editable, locked) = sets.partition { it.type in SUPPORTED && it.type !in Zone.managedTypes }
        return HostZone(editable, locked)
    }

    @Throws(DnsException::class)
    override fun write(domain: String, changes: List<Change>) {
        if (changes.isEmpty()) return
        val touched = changes.map { it.key }.toSet()
        val kept = Zone.group(hosts(domain)).filter { it.key !in touched }
        val wanted = kept + changes.mapNotNull { it.after }
        val params = HashMap(parts(domain))
        var i = 0
        for (set in wanted) for (v in set.values) {
            i++
            params["HostName$i"] = set.name
            params["RecordType$i"] = set.type
            params["TTL$i"] = set.ttl.coerceIn(60, 60_000).toString()
            if (set.type == "MX") {
                val p = v.trim().split(Regex("\\s+"), limit = 2)
                params["MXPref$i"] = p[0]
                params["Address$i"] = p.getOrElse(1) { "" }
            } else {
                params["Address$i"] = v
            }
        }
        if (wanted.any { it.type == "MX" }) params["EmailType"] = "MX"
        call("namecheap.domains.dns.setHosts", params)
    }

    /** Where [domain]'s name servers point now. */
    fun nameserverState(domain: String): NsState {
        val body = call("namecheap.domains.dns.getList", parts(domain))
        val ours = Xml.tags(body, "DomainDNSGetListResult").firstOrNull()?.get("IsUsingOurDNS").equals("true", true)
        val servers = Regex("""<Nameserver>([^<]*)</Nameserver>""").findAll(body)
            .map { Xml.unescape(it.groupValues[1]).trim().trimEnd('.').lowercase() }.filter { it.isNotEmpty() }.toList()
        return NsState(ours, servers)
    }

    override fun nameservers(domain: String): List<String> =
        runCatching { nameserverState(domain).servers }.getOrDefault(emptyList())

    /** Points [domain] at [servers]. */
    fun setNameservers(domain: String, servers: List<String>) {
        val list = servers.map { it.trim().trimEnd('.') }.filter { it.isNotEmpty() }
        if (list.isEmpty()) throw DnsException("No name servers were given.")
        call("namecheap.domains.dns.setCustom", parts(domain) + ("Nameservers" to list.joinToString(",")))
    }

    /** Points [domain] back at Namecheap's own name servers. */
    fun setDefaultNameservers(domain: String) {
        call("namecheap.domains.dns.setDefault", parts(domain))
    }

    /** Whether [domain] can be registered, and its yearly prices when Namecheap gives them. */
    fun checkDomain(domain: String): Check {
        val d = domain.trim().lowercase()
        val r = Xml.tags(call("namecheap.domains.check", mapOf("DomainList" to d)), "DomainCheckResult").firstOrNull()
            ?: throw DnsException("Namecheap gave no answer for $d.")
        val available = r["Available"].equals("true", true)
        val premium = r["IsPremiumName"].equals("true", true)
        val tld = d.substringAfter('.')
        val register = price("REGISTER", tld)
        val renew = price("RENEW", tld)
        return Check(available, premium, register?.first, renew?.first, register?.second ?: renew?.second ?: "USD")
    }

    /** The one-year price and currency of [action] for the ending [tld], if listed. */
    private fun price(action: String, tld: String): Pair<Double, String>? = runCatching {
        val body = call("namecheap.users.getPricing",
            mapOf("ProductType" to "DOMAIN", "ActionName" to action, "ProductName" to tld))
        Xml.tags(body, "Price").firstOrNull { it["Duration"] == "1" }?.let { p ->
            (p["YourPrice"]?.toDoubleOrNull() ?: p["Price"]?.toDoubleOrNull())?.let { it to (p["Currency"] ?: "USD") }
        }
    }.getOrNull()

    /** Registers [domain] for one year with [owner] as every contact, privacy on; returns its id. */
    fun createDomain(domain: String, owner: OwnerDetails): String {
        val params = HashMap<String, String>()
        params["DomainName"] = domain.trim().lowercase()
        params["Years"] = "1"
        params["AddFreeWhoisguard"] = "yes"
        params["WGEnabled"] = "yes"
        for (role in listOf("Registrant", "Tech", "Admin", "AuxBilling")) {
            params[role + "FirstName"] = owner.firstName
            params[role + "LastName"] = owner.lastName
            params[role + "Address1"] = owner.line1
            params[role + "City"] = owner.city
            params[role + "StateProvince"] = owner.state
            params[role + "PostalCode"] = owner.zip
            params[role + "Country"] = owner.country
            params[role + "Phone"] = owner.phone
            params[role + "EmailAddress"] = owner.email
            if (owner.organisation.isNotBlank()) params[role + "OrganizationName"] = owner.organisation
        }
        val r = Xml.tags(call("namecheap.domains.create", params), "DomainCreateResult").firstOrNull()
        if (r == null || !r["Registered"].equals("true", true))
            throw DnsException("Namecheap did not register $domain.")
        return r["DomainID"] ?: r["OrderID"] ?: domain
    }

    private companion object {
        val SUPPORTED = setOf("A", "AAAA", "CNAME", "MX", "TXT", "CAA", "NS")
    }
}
