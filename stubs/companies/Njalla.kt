// Stand-in for Njalla's JSON-RPC API (njal.la/api/1/), under /njalla/api/1/: one account's domains and
// their records, its wallet, prices per ending, and domain orders as tasks, kept in memory. Every call is
// a POST of {"method", "params"} with "Authorization: Njalla <token>"; answers are {"result"} or
// {"error": {"code", "message"}}. Only the domain and record methods are served here.
package stubs.companies

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Njalla(private val registry: Registry) : Company {
    override val id = "njalla"

    class Record(val id: Int, val name: String, val type: String, val content: String, val ttl: Int, val prio: Int?)

    class Domain(val name: String) {
        val records = ArrayList<Record>()
    }

    var token = ""
    var wallet = 30.0
    val domains = LinkedHashMap<String, Domain>()
    /** A year's price per ending, in euros. */
    val prices = linkedMapOf("com" to 15.0, "org" to 15.0, "se" to 30.0)
    private val tasks = HashMap<String, String>()
    private var nextId = 1

    /** Registers [name] here; what the tests start from. */
    @Synchronized fun domain(name: String, from: LocalDate = LocalDate.now()): Domain {
        registry.register(name, Rdap.REGISTRARS.getValue(id), 1, from) ?: error("$name is taken")
        return Domain(name.lowercase()).also { domains[it.name] = it }
    }

    @Synchronized override fun handle(call: Call) {
        if (call.path != "/api/1/" || call.method != "POST") return
        if (token.isEmpty() || call.header("Authorization") != "Njalla $token") return fail(call, 403, "Invalid token.")
        val rpc = runCatching { Json.parseToJsonElement(call.body) as JsonObject }.getOrNull()
            ?: return fail(call, 400, "Invalid JSON.")
        val p = rpc["params"] as? JsonObject ?: JsonObject(emptyMap())
        when (rpc["method"]?.jsonPrimitive?.contentOrNull) {
            "list-domains" -> ok(call) {
                putJsonArray("domains") {
                    domains.values.forEach { d ->
                        addJsonObject { put("name", d.name); put("status", "active"); put("expiry", "${registry.of(d.name)!!.expires}T00:00:00Z") }
                    }
                }
            }
            "find-domains" -> {
                val q = p.textOf("query").orEmpty().lowercase()
                val names = if ('.' in q) listOf(q).filter { it.substringAfterLast('.') in prices } else prices.keys.map { "$q.$it" }
                ok(call) {
                    putJsonArray("domains") {
                        names.forEach { n ->
                            addJsonObject {
                                put("name", n); put("status", if (registry.of(n) == null) "available" else "taken")
                                put("price", prices.getValue(n.substringAfterLast('.')))
                            }
                        }
                    }
                }
            }
            "get-balance" -> ok(call) { put("balance", wallet) }
            "register-domain" -> {
                val n = p.textOf("domain").orEmpty().lowercase()
                val price = prices[n.substringAfterLast('.')]?.times(p.textOf("years")?.toIntOrNull() ?: 1)
                when {
                    price == null || registry.of(n) != null -> return fail(call, 400, "Domain is not available.")
                    wallet < price -> return fail(call, 402, "Not enough funds in your wallet.")
                }
                // The wallet is charged for every year asked, yet domain() enters the name in the
                // registry for one year only, so its expiry stays a year out where a paid
                // multi-year Njalla order's would not.
                wallet -= price!!
                domain(n)
                val task = "task-${nextId++}"
                tasks[task] = n
                ok(call) { put("task", task) }
            }
            "check-task" -> {
                val task = p.textOf("id") ?: ""
                if (task !in tasks) return fail(call, 404, "No such task.")
                ok(call) { put("id", task); put("status", "done") }
            }
            "list-records", "add-record", "edit-record", "remove-record" -> records(call, rpc["method"]!!.jsonPrimitive.content, p)
            else -> fail(call, 404, "Method not found.")
        }
    }

    private fun records(call: Call, method: String, p: JsonObject) {
        val d = domains[p.textOf("domain").orEmpty().lowercase()] ?: return fail(call, 403, "Permission denied.")
        if (method == "list-records") return ok(call) { putJsonArray("records") { d.records.forEach { add(json(it)) } } }
        val old = p.textOf("id")?.let { id -> d.records.firstOrNull { it.id.toString() == id } ?: return fail(call, 404, "Record not found.") }
        if (method == "remove-record") {
            d.records.remove(old ?: return fail(call, 400, "A record id is required."))
            return ok(call) {}
        }
        val r = Record(old?.id ?: nextId++, p.textOf("name").orEmpty().ifEmpty { "@" }, p.textOf("type").orEmpty(), p.textOf("content").orEmpty(),
            p.textOf("ttl")?.toIntOrNull() ?: 10800, p.textOf("prio")?.toIntOrNull())
        val why = when {
            r.type !in TYPES -> "Invalid record type."
            r.ttl !in TTLS -> "Invalid TTL."
            r.type == "MX" && r.prio !in PRIORITIES -> "Invalid priority."
            r.content.isBlank() -> "Content is required."
            else -> null
        }
        if (why != null) return fail(call, 400, why)
        if (old == null) d.records += r else d.records[d.records.indexOf(old)] = r
        ok(call) { json(r).forEach { (k, v) -> put(k, v) } }
    }

    private fun json(r: Record) = buildJsonObject {
        put("id", r.id); put("name", r.name); put("type", r.type); put("content", r.content); put("ttl", r.ttl)
        r.prio?.let { put("prio", it) }
    }

    private fun ok(call: Call, result: JsonObjectBuilder.() -> Unit) =
        call.reply(200, buildJsonObject { put("jsonrpc", "2.0"); put("result", buildJsonObject(result)) }.toString())

    private fun fail(call: Call, code: Int, message: String) = call.reply(200, buildJsonObject {
        put("jsonrpc", "2.0"); put("error", buildJsonObject { put("code", code); put("message", message) })
    }.toString())

    companion object {
        private val TYPES = setOf("A", "AAAA", "ANAME", "CAA", "CNAME", "HTTPS", "MX", "NAPTR", "NS", "PTR", "SRV", "SSHFP", "SVCB", "TLSA", "TXT")
        private val TTLS = setOf(60, 300, 900, 3600, 10800, 21600, 86400)
        private val PRIORITIES = setOf(0, 1, 5, 10, 20, 30, 40, 50, 60)
    }
}
