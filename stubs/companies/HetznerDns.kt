// Stand-in for the Hetzner DNS API (dns.hetzner.com/api/v1), under /hetzner-dns/api/v1: one account's
// zones and their records, kept in memory. Every call carries "Auth-API-Token"; lists come in pages
// (page, per_page) with meta.pagination.
package stubs.companies

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class HetznerDns : Company {
    override val id = "hetzner-dns"

    class Zone(val id: String, val name: String, val ttl: Int)
    class Record(val id: String, val zoneId: String, val name: String, val type: String, val value: String, val ttl: Int)

    var token = ""
    val zones = ArrayList<Zone>()
    val records = ArrayList<Record>()

    /** Adds a zone with Hetzner's name servers at its apex; what the tests start from. */
    @Synchronized fun zone(name: String, ttl: Int = 86400): Zone = Zone(UUID.randomUUID().toString().take(22), name.lowercase(), ttl).also { z ->
        zones += z
        // This stub seeds only NS records, whereas Hetzner also creates an SOA record for a new
        // zone.
        NS.forEach { records += Record(UUID.randomUUID().toString(), z.id, "@", "NS", it, ttl) }
    }

    @Synchronized override fun handle(call: Call) {
        if (!call.path.startsWith("/api/v1/")) return
        if (token.isEmpty() || call.header("Auth-API-Token") != token) return call.reply(401, """{"message":"Invalid authentication credentials"}""")
        val path = call.path.removePrefix("/api/v1")
        val o = call.jsonBody()
        when {
            path == "/zones" && call.method == "GET" -> page(call, "zones", zones.filter { z -> call.query["name"].let { it == null || it == z.name } }) { zoneJson(it) }
            path == "/zones" && call.method == "POST" -> {
                val name = o.textOf("name").orEmpty().lowercase()
                if (!Registry.hostName(name)) return fail(call, 422, "invalid zone name")
                if (zones.any { it.name == name }) return fail(call, 422, "zone already exists")
                call.reply(200, buildJsonObject { put("zone", buildJsonObject { zoneJson(zone(name, o["ttl"]?.jsonPrimitive?.intOrNull ?: 86400)) }) }.toString())
            }
            path == "/records" && call.method == "GET" -> {
                // A missing zone_id gets 404 here, whereas in Hetzner's API zone_id is an optional
                // filter and leaving it out lists the records of all zones.
                if (zones.none { it.id == call.query["zone_id"] }) return fail(call, 404, "zone not found")
                page(call, "records", records.filter { it.zoneId == call.query["zone_id"] }) { recordJson(it) }
            }
            path == "/records" && call.method == "POST" -> write(call, null, o)
            path.startsWith("/records/") -> {
                val r = records.firstOrNull { it.id == path.removePrefix("/records/") } ?: return fail(call, 404, "record not found")
                when (call.method) {
                    "GET" -> call.reply(200, buildJsonObject { put("record", buildJsonObject { recordJson(r) }) }.toString())
                    "PUT" -> write(call, r, o)
                    "DELETE" -> { records.remove(r); call.reply(200, "") }
                }
            }
        }
    }

    /** Adds a record, or replaces [old]; the zone must be the account's and the type one Hetzner takes. */
    private fun write(call: Call, old: Record?, o: JsonObject) {
        val zone = zones.firstOrNull { it.id == o.textOf("zone_id") } ?: return fail(call, 422, "zone not found")
        val r = Record(old?.id ?: UUID.randomUUID().toString(), zone.id, o.textOf("name").orEmpty(), o.textOf("type").orEmpty(),
            o.textOf("value").orEmpty(), o["ttl"]?.jsonPrimitive?.intOrNull ?: zone.ttl)
        if (r.type !in TYPES) return fail(call, 422, "invalid type")
        if (r.name.isEmpty() || r.value.isEmpty()) return fail(call, 422, "name and value are required")
        if (old == null) records += r else records[records.indexOf(old)] = r
        call.reply(200, buildJsonObject { put("record", buildJsonObject { recordJson(r) }) }.toString())
    }

    private fun <T> page(call: Call, key: String, all: List<T>, item: JsonObjectBuilder.(T) -> Unit) {
        val per = (call.query["per_page"]?.toIntOrNull() ?: 100).coerceIn(1, 100)
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val last = ((all.size + per - 1) / per).coerceAtLeast(1)
        call.reply(200, buildJsonObject {
            putJsonArray(key) { all.drop((page - 1) * per).take(per).forEach { add(buildJsonObject { item(it) }) } }
            putJsonObject("meta") {
                putJsonObject("pagination") { put("page", page); put("per_page", per); put("last_page", last); put("total_entries", all.size) }
            }
        }.toString())
    }

    private fun JsonObjectBuilder.zoneJson(z: Zone) {
        put("id", z.id); put("name", z.name); put("ttl", z.ttl)
        putJsonArray("ns") { NS.forEach { add(it) } }
        put("records_count", records.count { it.zoneId == z.id })
    }

    private fun JsonObjectBuilder.recordJson(r: Record) {
        put("id", r.id); put("zone_id", r.zoneId); put("name", r.name); put("type", r.type); put("value", r.value); put("ttl", r.ttl)
    }

    private fun fail(call: Call, code: Int, message: String) =
        call.reply(code, buildJsonObject { putJsonObject("error") { put("message", message); put("code", code) } }.toString())

    companion object {
        val NS = listOf("hydrogen.ns.hetzner.com.", "oxygen.ns.hetzner.com.", "helium.ns.hetzner.de.")
        private val TYPES = setOf("A", "AAAA", "NS", "MX", "CNAME", "RP", "TXT", "SOA", "HINFO", "SRV", "DANE", "TLSA", "DS", "CAA")
    }
}
