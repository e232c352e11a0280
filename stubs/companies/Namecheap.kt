// Stand-in for Namecheap's XML API (api.namecheap.com/xml.response), under /namecheap: one account's
// domains with their host records and name servers, its balance, prices per ending, and domain orders,
// kept in memory. Every command is a form POST that carries ApiUser, ApiKey, UserName and ClientIp; the
// key must be the account's and ClientIp an address on its allowed list.
package stubs.companies

import java.time.LocalDate
import java.time.format.DateTimeFormatter

class Namecheap(private val registry: Registry) : Company {
    override val id = "namecheap"

    class Host(val name: String, val type: String, val address: String, val mxPref: String, val ttl: Int)

    /** A domain registered here: its host records, and its name servers when they are not Namecheap's. */
    class Domain(val name: String) {
        var hosts = listOf<Host>()
        var custom = listOf<String>()
    }

    var apiUser = "me"
    var apiKey = ""
    val allowedIps = HashSet<String>()
    var balance = 100.0
    val domains = LinkedHashMap<String, Domain>()
    /** First-year and renewal price per ending, in USD. */
    val prices = linkedMapOf("com" to (9.58 to 15.88), "org" to (7.48 to 15.98), "net" to (11.28 to 16.98))

    /** Registers [name] here with one address record at its apex; what the tests start from. */
    @Synchronized fun domain(name: String, from: LocalDate = LocalDate.now()): Domain {
        registry.register(name, Rdap.REGISTRARS.getValue(id), 1, from) ?: error("$name is taken")
        return Domain(name.lowercase()).also { domains[it.name] = it }
    }

    @Synchronized override fun handle(call: Call) {
        if (call.path != "/xml.response" || call.method != "POST") return
        val f = Call.form(call.body)
        val command = f["Command"].orEmpty()
        if (f["ApiUser"] != apiUser || f["UserName"] != apiUser || f["ApiKey"] != apiKey || apiKey.isEmpty())
            return call.reply(200, error(command, 1011102, "API Key is invalid or API access has not been enabled"), XML)
        if (f["ClientIp"] !in allowedIps)
            return call.reply(200, error(command, 1011150, "Invalid request IP: ${f["ClientIp"]}"), XML)
        val d = (f["SLD"]?.let { "$it.${f["TLD"]}" } ?: f["DomainName"])?.lowercase()
        val mine = d?.let { domains[it] }
        // namecheap.domains.getList here ignores paging and filter parameters and always returns
        // every domain with no Paging block, unlike Namecheap, which returns the list a page at a
        // time.
        val answer = when (command) {
            "namecheap.users.getBalances" ->
                """<UserGetBalancesResult Currency="USD" AvailableBalance="${money(balance)}" AccountBalance="${money(balance)}" />"""
            "namecheap.domains.getList" -> "<DomainGetListResult>" + domains.values.joinToString("") { dm ->
                val e = registry.of(dm.name)!!
                """<Domain Name="${dm.name}" User="$apiUser" Created="${US.format(e.created)}" Expires="${US.format(e.expires)}" """ +
                    """IsExpired="false" IsLocked="false" AutoRenew="false" WhoisGuard="ENABLED" IsPremium="false" IsOurDNS="${dm.custom.isEmpty()}" />"""
            } + "</DomainGetListResult>"
            "namecheap.domains.check" -> f["DomainList"].orEmpty().split(',').joinToString("") { n ->
                """<DomainCheckResult Domain="$n" Available="${registry.of(n) == null && n.substringAfterLast('.') in prices}" IsPremiumName="false" />"""
            }
            "namecheap.users.getPricing" -> pricing(f)
            "namecheap.domains.create" -> return create(call, f)
            else -> {
                if (mine == null) return call.reply(200, error(command, 2019166, "Domain not found"), XML)
                when (command) {
                    "namecheap.domains.dns.getList" ->
                        """<DomainDNSGetListResult Domain="${mine.name}" IsUsingOurDNS="${mine.custom.isEmpty()}">""" +
                            mine.custom.ifEmpty { OUR_NS }.joinToString("") { "<Nameserver>$it</Nameserver>" } + "</DomainDNSGetListResult>"
                    "namecheap.domains.dns.setDefault" -> {
                        mine.custom = emptyList()
                        """<DomainDNSSetDefaultResult Domain="${mine.name}" Updated="true" />"""
                    }
                    "namecheap.domains.dns.setCustom" -> {
                        val ns = f["Nameservers"].orEmpty().split(',').map { it.trim().lowercase() }
                        if (ns.size < 2 || !ns.all(Registry::hostName))
                            return call.reply(200, error(command, 2011146, "Parameter Nameservers is invalid"), XML)
                        mine.custom = ns
                        """<DomainDNSSetCustomResult Domain="${mine.name}" Updated="true" />"""
                    }
                    "namecheap.domains.dns.getHosts", "namecheap.domains.dns.setHosts" -> {
                        if (mine.custom.isNotEmpty()) return call.reply(200, error(command, 2030288,
                            "Cannot complete this command as this domain is not using proper DNS servers"), XML)
                        if (command.endsWith("getHosts")) hostsXml(mine) else setHosts(mine, f) ?: return call.reply(200,
                            error(command, 2050900, "Invalid host record"), XML)
                    }
                    else -> return
                }
            }
        }
        call.reply(200, ok(command, answer), XML)
    }

    private fun hostsXml(d: Domain) = """<DomainDNSGetHostsResult Domain="${d.name}" IsUsingOurDNS="true">""" +
        d.hosts.withIndex().joinToString("") { (i, h) ->
            """<host HostId="${i + 1}" Name="${esc(h.name)}" Type="${h.type}" Address="${esc(h.address)}" MXPref="${h.mxPref}" TTL="${h.ttl}" />"""
        } + "</DomainDNSGetHostsResult>"

    /** Replaces every host record of [d] with the numbered ones sent; null when one is malformed. */
    private fun setHosts(d: Domain, f: Map<String, String>): String? {
        val hosts = ArrayList<Host>()
        var n = 1
        while ("HostName$n" in f) {
            val type = f["RecordType$n"].orEmpty()
            val ttl = f["TTL$n"]?.toIntOrNull() ?: 1800
            if (type !in TYPES || ttl !in 60..60000 || f["Address$n"].isNullOrBlank()) return null
            hosts += Host(f["HostName$n"]!!.lowercase(), type, f["Address$n"]!!, if (type == "MX") f["MXPref$n"] ?: "10" else "", ttl)
            n++
        }
        d.hosts = hosts
        return """<DomainDNSSetHostsResult Domain="${d.name}" IsSuccess="true" />"""
    }

    /**
     * Only one- and two-year durations are listed, each priced as a plain multiple of the single
     * yearly figure, and ProductType is not checked; Namecheap's pricing list covers more
     * durations.
     */
    private fun pricing(f: Map<String, String>): String {
        val tld = f["ProductName"].orEmpty().lowercase()
        val action = f["ActionName"].orEmpty().uppercase()
        val (first, renew) = prices[tld] ?: (null to null)
        val price = if (action == "RENEW") renew else first
        return """<UserGetPricingResult><ProductType Name="domains"><ProductCategory Name="${action.lowercase()}"><Product Name="$tld">""" +
            (price?.let { p -> (1..2).joinToString("") { y -> """<Price Duration="$y" DurationType="YEAR" Price="${money(p * y)}" YourPrice="${money(p * y)}" Currency="USD" />""" } } ?: "") +
            "</Product></ProductCategory></ProductType></UserGetPricingResult>"
    }

    /** Registers a free name for the account, paid from its balance, with every contact filled in. */
    private fun create(call: Call, f: Map<String, String>) {
        val command = "namecheap.domains.create"
        val name = f["DomainName"].orEmpty().lowercase()
        val price = prices[name.substringAfterLast('.')]?.first
        val missing = ROLES.flatMap { r -> CONTACT.map { r + it } }.firstOrNull { f[it].isNullOrBlank() }
        val reason = when {
            missing != null -> 2011170 to "Parameter $missing is missing"
            !Regex("""\+\d{1,3}\.\d{4,14}""").matches(f["RegistrantPhone"].orEmpty()) -> 2011170 to "Parameter RegistrantPhone is invalid"
            price == null || registry.of(name) != null -> 3019166 to "Domain not available"
            balance < price -> 2528166 to "Insufficient funds in your account"
            else -> null
        }
        if (reason != null) return call.reply(200, error(command, reason.first, reason.second), XML)
        // A Years parameter is ignored: one year's first-year price is charged and domain()
        // registers the name for one year, whereas Namecheap's create registers and charges for
        // the number of years asked.
        balance -= price!!
        domain(name)
        call.reply(200, ok(command, """<DomainCreateResult Domain="$name" Registered="true" ChargedAmount="${money(price)}" """ +
            """DomainID="${domains.size}" OrderID="${1000 + domains.size}" WhoisguardEnable="true" NonRealTimeDomain="false" />"""), XML)
    }

    private fun ok(command: String, inner: String) =
        """<?xml version="1.0" encoding="utf-8"?><ApiResponse Status="OK" xmlns="http://api.namecheap.com/xml.response">""" +
            """<Errors /><Warnings /><RequestedCommand>${command.lowercase()}</RequestedCommand>""" +
            """<CommandResponse Type="$command">$inner</CommandResponse></ApiResponse>"""

    private fun error(command: String, number: Int, text: String) =
        """<?xml version="1.0" encoding="utf-8"?><ApiResponse Status="ERROR" xmlns="http://api.namecheap.com/xml.response">""" +
            """<Errors><Error Number="$number">${esc(text)}</Error></Errors><Warnings /><RequestedCommand>${command.lowercase()}</RequestedCommand></ApiResponse>"""

    private fun esc(s: String) = s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;")
    private fun money(v: Double) = "%.2f".format(java.util.Locale.ROOT, v)

    companion object {
        const val XML = "text/xml"
        val OUR_NS = listOf("dns1.registrar-servers.com", "dns2.registrar-servers.com")
        private val TYPES = setOf("A", "AAAA", "ALIAS", "CAA", "CNAME", "MX", "MXE", "NS", "TXT", "URL", "URL301", "FRAME")
        private val ROLES = listOf("Registrant", "Tech", "Admin", "AuxBilling")
        private val CONTACT = listOf("FirstName", "LastName", "Address1", "City", "StateProvince", "PostalCode", "Country", "Phone", "EmailAddress")
        private val US = DateTimeFormatter.ofPattern("MM/dd/yyyy")
    }
}
