// Stand-in for Porkbun's JSON API (api.porkbun.com/api/json/v3), under /porkbun/api/json/v3: one
// account's domains with their records, name servers and DS records, its credit, prices per ending, and
// domain orders, kept in memory. Every call is a POST whose JSON body carries apikey and secretapikey;
// records can be read and changed only for domains whose API access is switched on.
package stubs.companies

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class Porkbun(private val registry: Registry) : Company {
    override val id = "porkbun"

    class Record(val id: String, val name: String, val type: String, var content: String, var ttl: Int, var prio: String)

    class Domain(val name: String, var apiAccess: Boolean = true) {
        val records = ArrayList<Record>()
        val ds = ArrayList<String>()
    }

    var apiKey = ""
    var secretKey = ""
    var credit = 50.0
    val domains = LinkedHashMap<String, Domain>()
    val prices = linkedMapOf("com" to 10.37, "org" to 7.77, "dev" to 10.81)
    private var nextId = 100_000

    /** Registers [name] here; what the tests start from. */
    @Synchronized fun domain(name: String, from: LocalDate = LocalDate.now()): Domain {
        registry.register(name, Rdap.REGISTRARS.getValue(id), 1, from) ?: error("$name is taken")
        return Domain(name.lowercase()).also { domains[it.name] = it }
    }

    @Synchronized override fun handle(call: Call) {
        if (!call.path.startsWith("/api/json/v3/") || call.method != "POST") return
        val parts = call.path.removePrefix("/api/json/v3/").split('/')
        val o = runCatching { Json.parseToJsonElement(call.body) as JsonObject }.getOrNull()
            ?: return fail(call, "Invalid JSON.")
        if (apiKey.isEmpty() || o.textOf("apikey") != apiKey || o.textOf("secretapikey") != secretKey)
            return fail(call, "Invalid API key. (002)")
        val op = parts.take(2).joinToString("/")
        if (op == "ping") return ok(call) { put("yourIp", "127.0.0.1") }
        if (op == "domain/listAll") return ok(call) {
            putJsonArray("domains") {
                domains.values.drop(o.textOf("start")?.toIntOrNull() ?: 0).take(1000).forEach { d ->
                    val e = registry.of(d.name)!!
                    addJsonObject {
                        // Status, privacy, auto-renew and the other flags are fixed values here,
                        // the same for every domain, while Porkbun reports each domain's own
                        // settings.
                        put("domain", d.name); put("status", "ACTIVE"); put("tld", d.name.substringAfterLast('.'))
                        put("createDate", "${e.created} 00:00:00"); put("expireDate", "${e.expires} 00:00:00")
                        put("whoisPrivacy", "1"); put("autoRenew", 0); put("notLocal", 0)
                    }
                }
            }
        }
        val name = parts.getOrNull(2)?.lowercase() ?: return fail(call, "Invalid domain.")
        if (op == "domain/checkDomain") return check(call, name)
        if (op == "domain/create") return create(call, name, o)
        val d = domains[name] ?: return fail(call, "Invalid domain.")
        // This always answers with the same four default name servers and reads no state, while
        // Porkbun returns the name servers actually set for the domain.
        if (op == "domain/getNs") return ok(call) { putJsonArray("ns") { NS.forEach { add(it) } } }
        if (!d.apiAccess) return fail(call, "Domain is not opted in to API access.")
        when (op) {
            "dns/retrieve" -> records(call, d.records)
            "dns/retrieveByNameType" -> {
                val fqdn = (parts.getOrNull(4)?.let { "$it." } ?: "") + d.name
                records(call, d.records.filter { it.type == parts.getOrNull(3) && it.name == fqdn })
            }
            "dns/create" -> {
                val r = Record((nextId++).toString(), fqdn(o.textOf("name"), d), o.textOf("type").orEmpty(), o.textOf("content").orEmpty(),
                    o.textOf("ttl")?.toIntOrNull() ?: 600, o.textOf("prio") ?: "0")
                problem(r)?.let { return fail(call, it) }
                d.records += r
                ok(call) { put("id", r.id.toLong()) }
            }
            "dns/edit" -> {
                val r = d.records.firstOrNull { it.id == parts.getOrNull(3) } ?: return fail(call, "Invalid record ID.")
                val now = Record(r.id, fqdn(o.textOf("name"), d), o.textOf("type").orEmpty(), o.textOf("content").orEmpty(),
                    o.textOf("ttl")?.toIntOrNull() ?: 600, o.textOf("prio") ?: "0")
                problem(now)?.let { return fail(call, it) }
                d.records[d.records.indexOf(r)] = now
                ok(call)
            }
            "dns/delete" -> {
                if (!d.records.removeIf { it.id == parts.getOrNull(3) }) return fail(call, "Invalid record ID.")
                ok(call)
            }
            "dns/createDnssecRecord" -> {
                val ds = listOf("keyTag", "alg", "digestType", "digest").map { o.textOf(it) }
                if (ds.any { it.isNullOrBlank() } || ds.take(3).any { it!!.toIntOrNull() == null })
                    return fail(call, "A key tag, algorithm, digest type and digest are required.")
                d.ds += ds.joinToString(" ")
                ok(call)
            }
        }
    }

    private fun fqdn(sub: String?, d: Domain) = if (sub.isNullOrEmpty()) d.name else "${sub.lowercase()}.${d.name}"

    private fun problem(r: Record): String? = when {
        r.type !in TYPES -> "Invalid type."
        r.ttl < 600 -> "TTL must be at least 600."
        r.content.isBlank() -> "Content is required."
        r.type == "A" && !Regex("""\d{1,3}(\.\d{1,3}){3}""").matches(r.content) -> "Invalid A record content."
        else -> null
    }

    private fun records(call: Call, list: List<Record>) = ok(call) {
        putJsonArray("records") {
            list.forEach { r ->
                addJsonObject {
                    put("id", r.id); put("name", r.name); put("type", r.type); put("content", r.content)
                    put("ttl", r.ttl.toString()); put("prio", r.prio); put("notes", "")
                }
            }
        }
    }

    private fun check(call: Call, name: String) {
        val price = prices[name.substringAfterLast('.')] ?: return fail(call, "Unsupported TLD.")
        ok(call) {
            putJsonObject("response") {
                put("avail", if (registry.of(name) == null) "yes" else "no"); put("type", "registration")
                put("price", "%.2f".format(java.util.Locale.ROOT, price)); put("premium", "no")
                putJsonObject("additional") { putJsonObject("renewal") { put("price", "%.2f".format(java.util.Locale.ROOT, price)) } }
            }
        }
    }

    /** Registers a free name, charged from the credit at the cost the client states in pennies. */
    private fun create(call: Call, name: String, o: JsonObject) {
        val price = prices[name.substringAfterLast('.')] ?: return fail(call, "Unsupported TLD.")
        val cost = o["cost"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
        when {
            o["agreeToTerms"]?.jsonPrimitive?.contentOrNull !in setOf("yes", "1") -> return fail(call, "You must agree to the terms.")
            registry.of(name) != null -> return fail(call, "Domain is not available.")
            cost != Math.round(price * 100).toInt() -> return fail(call, "The cost does not match the current price.")
            credit < price -> return fail(call, "Insufficient funds.")
        }
        credit -= price
        domain(name)
        ok(call) { put("domain", name); put("cost", cost); put("orderId", 1000 + domains.size) }
    }

    private fun ok(call: Call, more: JsonObjectBuilder.() -> Unit = {}) =
        call.reply(200, buildJsonObject { put("status", "SUCCESS"); more() }.toString())

    private fun fail(call: Call, message: String) =
        call.reply(400, buildJsonObject { put("status", "ERROR"); put("message", message) }.toString())

    companion object {
        val NS = listOf("curitiba.ns.porkbun.com", "fortaleza.ns.porkbun.com", "maceio.ns.porkbun.com", "salvador.ns.porkbun.com")
        private val TYPES = setOf("A", "MX", "CNAME", "ALIAS", "TXT", "NS", "AAAA", "SRV", "TLSA", "CAA", "HTTPS", "SVCB")
    }
}
