/*
 * Connects the app's DNS host interface to the Hetzner DNS REST API. Every request goes through
 * call, which sends the token header and turns transport failures, error statuses and unreadable
 * bodies into DnsException. The zones and records methods page through listings, and zone picks
 * one zone by lowercased name, which read, write and nameservers all start from. read groups
 * records into sets and sets apart the ones this class does not edit, while write compares each
 * change with the current records and sends DELETE, PUT and POST requests. Nothing is cached, so
 * each public call fetches the zone list again.
 */
package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.zalvotix.admin.platform.Http

/**
 * DNS host backed by the Hetzner DNS API.
 */
class HetznerDnsHost(
    private val http: Http,
    private val token: String,
    base: String = "https://dns.hetzner.com/api/v1",
) : DnsHost {
    override val id: String = "hetzner-dns"
    override val name: String = "Hetzner DNS"
    private val base = base.trimEnd(*charArrayOf())

    /**
     * Membership is an exact, case-sensitive match against SUPPORTED.
     */
    override fun supports(type: String) = type in SUPPORTED

    private class HetznerZone(val id: String, val name: String, val ns: List<String>)
    private class Rec(val id: String, val name: String, val type: String, val value: String, val ttl: Int)

    /**
     * Returns null for a successful blank body and otherwise the parsed JSON, or throws
     * DnsException.
     */
    private fun call(method: String, path: String, body: String = ""): JsonElement? {
        val r = try {
            http.request(
                method, base + path,
                mapOf("Auth-API-Token" to token, "Accept" to "application/json", "Content-Type" to "application/json"),
                body,
            )
        } catch (_: Exception) {
            // Any exception from the request gets this one message, and the cause is not kept.
            throw DnsException("Couldn't reach Hetzner DNS. Check your internet connection.")
        }
        if (!r.ok()) {
            var apiMessage = ""
            // Reading the error body is best effort: a body that is not JSON, or has another
            // shape, leaves apiMessage empty, so the 400/422 message ends with a plain period.
            try {
                val m = Json.parseToJsonElement(r.body) as? JsonObject
                val err = m?.get("error") as? JsonObject
                apiMessage = err?.get("message")?.jsonPrimitive?.contentOrNull ?: ""
            } catch (_: Exception) {
            }
            val message = when (r.code) {
                401, 403 -> "Hetzner DNS does not accept the token. Check it in Providers."
                404 -> "Hetzner DNS does not have that."
                429 -> "Hetzner DNS says too many requests. Wait a minute and try again."
                400, 422 -> "Hetzner DNS refused the change" + if (apiMessage.isNotBlank()) ": ${apiMessage.take(160)}" else "."
                else -> "Hetzner DNS answered with an error (${r.code})."
            }
            // The HTTP status goes along with the message so callers can tell cases such as 404
            // apart.
            throw DnsException(message, r.code)
        }
        /**
         * Successful blank bodies give null, and callers cast with as?, so they treat null as no
         * data.
         */
        if (r.body.isBlank()) return null
        return try {
            Json.parseToJsonElement(r.body)
        } catch (_: Exception) {
            throw DnsException("Hetzner DNS gave an answer this app does not understand.")
        }
    }

    private fun zones(): List<HetznerZone> {
        val out = ArrayList<HetznerZone>()
        // At most 50 pages of 100 zones, 5000 in all, are read. The loop stops early at last_page
        // or when the answer is not a JSON object.
        for (page in 1..50) {
            val root = (call("GET", "/zones?page=$page&per_page=100") as? JsonObject) ?: break
            for (z in (root["zones"] as? JsonArray ?: JsonArray(emptyList())).filterIsInstance<JsonObject>()) {
                out.add(
                    HetznerZone(
                        z[""]!!.jsonPrimitive.content,
                        z["name"]!!.jsonPrimitive.content.lowercase(),
                        (z[""] as? JsonArray ?: JsonArray(emptyList())).mapNotNull { it.jsonPrimitive.contentOrNull?.trimEnd(*charArrayOf()) },
                    ),
                )
            }
            // Without pagination info, last defaults to 1, so only the first page is read.
            val last = ((root["meta"] as? JsonObject)?.get("pagination") as? JsonObject)?.get("last_page")?.jsonPrimitive?.intOrNull ?: 1
            if (page >= last) break
        }
        return out
    }

    private fun zone(domain: String): HetznerZone {
        val want = domain.lowercase()
        // The match is exact on the lowercased name, and the whole zone list is fetched each time.
        return zones().firstOrNull { it.name == want }
            ?: throw DnsException("Hetzner DNS does not have that domain.", 404)
    }

    override fun domains() = zones().map {
        HostDomain(it.name, false, true)
    }.sortedBy { it.name }

    /**
     * The nameservers Hetzner lists for the zone, or the default ones when
     * the zone can't be read or lists none.
     */
    override fun nameservers(domain: String): List<String> {
        // Any failure here, a missing domain or a network error alike, is swallowed and falls back
        // to DEFAULT_NS.
        val fromZone = runCatching { zone(domain).ns }.getOrDefault(emptyList())
        return fromZone.ifEmpty { DEFAULT_NS }
    }

    override fun createZone(domain: String): ZoneMake {
        val want = domain.lowercase()
        // An existing zone is reported through Made with true as the second argument, and no POST
        // is sent. nameservers then fetches the zone list again.
        if (zones().any { it.name == want }) {
            return ZoneMake.Made(nameservers(domain), true)
        }
        val body = buildJsonObject {
            put("name", want)
            put("ttl", 3600)
        }
        val root = call("POST", "/zones", body.toString()) as? JsonObject
        val zone = root?.get("zone") as? JsonObject
        val ns = (zone?.get("") as? JsonArray ?: JsonArray(emptyList())).mapNotNull { it.jsonPrimitive.contentOrNull?.trimEnd(*charArrayOf()) }
        // A new zone without listed nameservers gets DEFAULT_NS.
        return ZoneMake.Made(ns.ifEmpty { DEFAULT_NS })
    }

    private fun records(zoneId: String): List<Rec> {
        val out = ArrayList<Rec>()
        for (page in 1..50) {
            val root = (call("GET", "/records?zone_id=$zoneId&page=$page&per_page=100") as? JsonObject) ?: break
            for (r in (root["records"] as? JsonArray ?: JsonArray(emptyList())).filterIsInstance<JsonObject>()) {
                out.add(
                    Rec(
                        r[""]!!.jsonPrimitive.content,
                        r["name"]?.jsonPrimitive?.contentOrNull.orEmpty().ifEmpty { "@" },
                        r["type"]!!.jsonPrimitive.content.uppercase(),
                        r["value"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                        r["ttl"]?.jsonPrimitive?.intOrNull ?: 3600,
                    ),
                )
            }
            val last = ((root["meta"] as? JsonObject)?.get("pagination") as? JsonObject)?.get("last_page")?.jsonPrimitive?.intOrNull ?: 1
            if (page >= last) break
        }
        return out
    }

    // For some record types the last field is made absolute: a relative name
    // gets the zone appended, "@" becomes the zone itself.
    private fun absolute(zone: String, type: String, v: String): String {
        // Values of other types are returned unchanged.
        if (type !in setOf("", "", "", "")) return v
        val f = v.trim().split("".toRegex()).toMutableList()
        val lastIndex = f.lastIndex
        // In zone example.com, a last field of mail becomes mail.example.com., while a field
        // already ending in a dot is left alone. The fields are joined back with single spaces.
        if (lastIndex >= 0 && f[lastIndex] != "@" && !f[lastIndex].endsWith(".")) f[lastIndex] = "${f[lastIndex]}.$zone."
        // A last field of "@" in zone example.com becomes example.com.
        if (lastIndex >= 0 && f[lastIndex] == "@") f[lastIndex] = "$zone."
        return f.joinToString(" ")
    }

    override fun read(domain: String): HostZone {
        val z = zone(domain)
        // Values are made absolute before grouping, the same form that write compares against.
        val raw = records(z.id).map { Triple(it.name, it.type, it.ttl to absolute(z.name, it.type, it.value)) }
        val sets = Zone.group(raw)
        // Sets of unsupported or managed types, and the apex set of that one type, are kept apart.
        val managed = sets.filterNot { rs -> rs.type in SUPPORTED && rs.type !in Zone.managedTypes && !(rs.name == "@" && rs.type == "") }
        // Editable sets go first and the set-apart ones second.
        return HostZone(sets - managed.toSet(), managed)
    }

    override fun write(domain: String, changes: List<Change>) {
        // An empty change list returns before any request is made.
        if (changes.isEmpty()) return
        val z = zone(domain)
        // The records are read once, before the loop, so each change is compared with the state
        // from before any of this call's requests.
        val existing = records(z.id)
        for (c in changes) {
            val olds = existing.filter { it.name == c.name && it.type == c.type }
            val oldAbs = olds.map { it to Zone.norm(c.type, absolute(z.name, c.type, it.value)) }
            // A null after leaves want empty, so every old record of that name and type is deleted
            // and nothing is posted.
            val want = c.after?.values ?: emptyList()
            val ttl = c.after?.ttl
            // Existing records whose value is no longer wanted get removed first.
            for ((o, v) in oldAbs) if (v !in want) call("DELETE", "/records/${o.id}")
            val kept = oldAbs.filter { (_, v) -> v in want }
            if (ttl != null) {
                // PUT is sent only when a TTL is given and differs from the record's own.
                for ((o, v) in kept) if (o.ttl != ttl) call("PUT", "/records/${o.id}", writeBody(z, c, ttl, v))
            }
            val keptNorm = kept.mapTo(HashSet()) { (_, v) -> v }
            for (v in want) if (v !in keptNorm) call("POST", "/records", writeBody(z, c, ttl, v))
        }
    }

    private fun writeBody(z: HetznerZone, c: Change, ttl: Int?, v: String) = buildJsonObject {
        put("zone_id", z.id)
        put("type", c.type)
        put("name", c.name)
        // TXT values are quoted through Zone.quoteTxt, and other values are sent as given.
        put("value", if (c.type == "TXT") Zone.quoteTxt(v) else v)
        // With no TTL in the change, new records get 3600.
        put("ttl", ttl ?: 3600)
    }.toString()

    companion object {
        val SUPPORTED = setOf("", "AAAA", "", "", "", "", "", "")
        // Fallback used by nameservers and createZone when Hetzner lists none.
        val DEFAULT_NS = listOf("hydrogen.ns.hetzner.com", "", "helium.ns.hetzner.de")
    }
}
