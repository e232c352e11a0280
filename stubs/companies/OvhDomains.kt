// Stand-in for the domain part of OVH's API (/1.0/domain...): the account's registered domains, its DNS
// zones with their records, name servers and DNSSEC state, and the DS keys handed to the registry, kept
// in memory. Not a company of its own: the OVH company, which checks the signed request, hands it every
// call under /domain by [OvhDomains.handle], with the path that follows /1.0.
package stubs.companies

import java.time.LocalDate
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class OvhDomains(private val registry: Registry) {
    class Record(val id: Long, val subDomain: String, val fieldType: String, var target: String, var ttl: Int)

    class Zone(val name: String) {
        val records = LinkedHashMap<Long, Record>()
        var dnssec = "disabled"
        var refreshed = 0
    }

    /** Domains registered at OVH, each with the DNSKEYs handed to its registry. */
    val domains = LinkedHashMap<String, MutableList<String>>()
    val zones = LinkedHashMap<String, Zone>()
    private var nextId = 5_000_000_000L

    /** Registers [name] at OVH; what the tests start from. */
    @Synchronized fun domain(name: String, from: LocalDate = LocalDate.now()) {
        registry.register(name, Rdap.REGISTRARS.getValue("ovh"), 1, from) ?: error("$name is taken")
        domains[name.lowercase()] = ArrayList()
    }

    /** Gives [name] a DNS zone at OVH, with OVH's name servers at its apex. */
    @Synchronized fun zone(name: String): Zone = zones.getOrPut(name.lowercase()) {
        Zone(name.lowercase()).also { z -> NS.forEach { add(z, "", "NS", "$it.", 86400) } }
    }

    private fun add(z: Zone, sub: String, type: String, target: String, ttl: Int) =
        Record(nextId++, sub, type, target, ttl).also { z.records[it.id] = it }

    /** Answers one call whose [path] follows /1.0; false when it is not a domain call this knows. */
    @Synchronized fun handle(call: Call, path: String): Boolean {
        val p = path.substringBefore('?').trim('/').split('/')
        if (p.firstOrNull() != "domain") return false
        val body = call.jsonBody()
        fun s(k: String) = body.textOf(k)
        fun json(v: Any?) = call.reply(200, when (v) {
            null -> "null"
            is List<*> -> buildJsonArray { v.forEach { add(it.toString()) } }.toString()
            else -> v.toString()
        })
        if (p.size == 1 && call.method == "GET") { json(domains.keys.toList()); return true }
        if (p.getOrNull(1) == "zone") {
            if (p.size == 2 && call.method == "GET") { json(zones.keys.toList()); return true }
            val z = p.getOrNull(2)?.let { zones[it.lowercase()] } ?: return missing(call, "zone = ${p.getOrNull(2)}")
            // Only GET is answered for dnssec, and it returns the stored state; a POST or DELETE
            // there, which OVH uses to switch DNSSEC on or off, gets false. The zone itself always
            // reports the fixed NS pair as its name servers.
            when (p.getOrNull(3)) {
                null -> if (call.method == "GET") json(buildJsonObject {
                    put("name", z.name)
                    putJsonArray("nameServers") { NS.forEach { add(it) } }
                    put("dnssecSupported", true)
                }) else return false
                "dnssec" -> if (call.method == "GET") json(buildJsonObject { put("status", z.dnssec) }) else return false
                "refresh" -> if (call.method == "POST") { z.refreshed++; json(null) } else return false
                "record" -> return record(call, z, p.getOrNull(4)?.toLongOrNull(), ::s)
                else -> return false
            }
            return true
        }
        val d = p.getOrNull(1)?.lowercase() ?: return false
        val keys = domains[d] ?: return missing(call, "serviceName = $d")
        when {
            // Renewal always reads automatic with a period of 12 and status always ok, whereas OVH
            // reports each domain's own renewal settings and state.
            p.getOrNull(2) == "serviceInfos" && call.method == "GET" -> json(buildJsonObject {
                val e = registry.of(d)!!
                put("domain", d); put("creation", e.created.toString()); put("expiration", e.expires.toString()); put("status", "ok")
                putJsonObject("renew") { put("automatic", true); put("period", 12) }
            })
            p.getOrNull(2) == "dsRecord" && call.method == "POST" -> {
                val sent = (body["keys"] as? JsonArray).orEmpty().map { it as? JsonObject ?: JsonObject(emptyMap()) }
                val texts = sent.map { k -> listOf("flags", "protocol", "algorithm", "publicKey").map { k[it]?.jsonPrimitive?.contentOrNull } }
                if (texts.isEmpty() || texts.any { t -> t.any { it.isNullOrBlank() } })
                    return call.reply(400, """{"message":"Invalid keys"}""").let { true }
                keys.clear(); keys += texts.map { it.joinToString(" ") }
                json(buildJsonObject { put("id", nextId++); put("function", "DomainDnsUpdate"); put("status", "todo") })
            }
            else -> return false
        }
        return true
    }

    /** The zone's record ids (filtered by fieldType and subDomain), one record, or a change to one. */
    private fun record(call: Call, z: Zone, id: Long?, s: (String) -> String?): Boolean {
        if (id == null) {
            when (call.method) {
                "GET" -> call.reply(200, buildJsonArray {
                    z.records.values.filter { r ->
                        call.query["fieldType"].let { it == null || it == r.fieldType } && call.query["subDomain"].let { it == null || it == r.subDomain }
                    }.forEach { add(it.id) }
                }.toString())
                "POST" -> {
                    val type = s("fieldType").orEmpty()
                    val target = s("target").orEmpty()
                    if (type !in TYPES || target.isBlank()) return call.reply(400, """{"message":"Invalid record: fieldType $type, target $target"}""").let { true }
                    call.reply(200, recordJson(z, add(z, s("subDomain").orEmpty().lowercase(), type, target, s("ttl")?.toIntOrNull() ?: 0)))
                }
                else -> return false
            }
            return true
        }
        val r = z.records[id] ?: return missing(call, "id = $id")
        when (call.method) {
            "GET" -> call.reply(200, recordJson(z, r))
            "PUT" -> { s("ttl")?.toIntOrNull()?.let { r.ttl = it }; s("target")?.let { r.target = it }; call.reply(200, "null") }
            "DELETE" -> { z.records.remove(id); call.reply(200, "null") }
            else -> return false
        }
        return true
    }

    private fun recordJson(z: Zone, r: Record) = buildJsonObject {
        put("id", r.id); put("zone", z.name); put("subDomain", r.subDomain); put("fieldType", r.fieldType)
        put("target", r.target); put("ttl", r.ttl)
    }.toString()

    private fun missing(call: Call, what: String): Boolean {
        call.reply(404, """{"message":"This service does not exist","details":"$what"}""")
        return true
    }

    companion object {
        val NS = listOf("dns200.anycast.me", "ns200.anycast.me")
        private val TYPES = setOf("A", "AAAA", "CAA", "CNAME", "DKIM", "DMARC", "DNAME", "LOC", "MX", "NAPTR", "NS", "PTR", "SPF", "SRV", "SSHFP", "TLSA", "TXT")
    }
}
