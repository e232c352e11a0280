package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

import org.zalvotix.admin.platform.Http

/**
 * Porkbun. Every call is a POST with the keys inside the JSON body, the outcome
 * is read from the status field of the answer, and a record is edited or deleted
 * by its {@code id} rather than by its name and type, so a value has to be looked
 * up through retrieveByNameType before it can be changed.
 */
class PorkbunHost(
    private val http: Http,
    private val apiKey: String,
    private val secretKey: String,
    base: String = "https://api.porkbun.com/api/json/v3",
) : DnsHost, DsRegistrar {

    private val base = base.trimEnd(*charArrayOf())

    override val id = "porkbun"
    override val name = "Porkbun"

    override fun supports(type: String) = type in SUPPORTED

    internal fun call(path: String, extra: JsonObjectBuilder.() -> Unit = {}): JsonObject {
        val body = buildJsonObject {
            put("apikey", apiKey)
            put("secretapikey", secretKey)
            extra()
        }.toString()

        val answer = try {
            http.request(
                "POST",
                base + path,
                mapOf("Content-Type" to "application/json", "Accept" to "application/json"),
                body,
            )
        } catch (e: Exception) {
            throw DnsException("Couldn't reach Porkbun. Check your internet connection.")
        }
        val json = try {
            Json.parseToJsonElement(answer.body) as? JsonObject
        } catch (e: Exception) {
            null
        }
        if (json != null && stringValue(json, "status") == "SUCCESS" && answer.ok()) return json

        val message = json?.let { stringValue(it, "message") }.orEmpty()
        val lower = message.lowercase()
        val shown = when {
            answer.code == 429 || (lower.contains("rate") && lower.contains("limit")) ->
                "Porkbun says too many requests. Wait a minute and try again."
            "api key" in lower || "apikey" in lower.replace(" ", "") || answer.code == 401 ->
                "Porkbun does not accept the keys. Check them in Providers."
            "opted in" in lower || "api access" in lower ->
                "API access is switched off for this domain. Open the domain's details at Porkbun and switch on API access."
            message.isNotBlank() -> "Porkbun said: ${message.take(160)}"
            json == null && !answer.ok() -> "Porkbun answered with an error (${answer.code})."
            else -> "Porkbun gave an answer this app does not understand."
        }
        throw DnsException(shown, answer.code)
    }

    private fun records(json: JsonObject): List<JsonObject> =
        (json["records"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()

    private fun stringValue(o: JsonObject, key: String): String? = o[key]?.jsonPrimitive?.contentOrNull

    override fun nameservers(domain: String): List<String> =
        runCatching {
            val json = call("/domain/getNs/${domain.lowercase()}")
            (json[""] as? JsonArray).orEmpty().mapNotNull {
                it.jsonPrimitive.contentOrNull?.trimEnd(*charArrayOf())
            }
        }.getOrNull()?.takeIf { it.isNotEmpty() } ?: DEFAULT_NS

    override fun createZone(domain: String): ZoneMake {
        if (domains().any { it.name == domain.lowercase() }) {
            return ZoneMake.Made(nameservers(domain), true)
        }
        return ZoneMake.Unavailable(
            "Porkbun only answers DNS for domains registered with it, and it has no way to add another company's domain.",
            null,
        )
    }

    /**
     * All domains on the account, read a page of up to 1000 at a time.
     */
    override fun domains(): List<HostDomain> {
        val out = mutableListOf<HostDomain>()
        var offset = 0
        // Paging stops at an offset of 20,000 at the latest.
        while (offset < 20_000) {
            val json = call("/domain/listAll") {
                put("start", offset.toString())
                put("includeLabels", "")
            }
            val page = (json["domains"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            page.forEach { o ->
                out += HostDomain(
                    name = stringValue(o, "domain").orEmpty().lowercase(),
                    registered = flag(o["notLocal"]) != true,
                    hostsDns = true,
                    expires = stringValue(o, "expireDate").orEmpty().take(10).ifBlank { null },
                    autoRenew = flag(o["autoRenew"]),
                    privacy = flag(o["whoisPrivacy"]),
                )
            }
            if (page.size < 1000) break
            offset += 1000
        }
        return out.sortedBy { it.name }
    }

    // A flag counts as set when it is "1", "true" or "yes"; null when it is missing.
    private fun flag(e: JsonElement?): Boolean? {
        val text = e?.jsonPrimitive?.contentOrNull ?: return null
        return when {
            text == "1" -> true
            text.equals("true", true) || text.equals("yes", true) -> true
            else -> false
        }
    }

    /**
     * Porkbun keeps a record's priority in its own field; for the types that use
     * one it is put back in front of the value.
     */
    private fun valueOf(type: String, content: String, prio: String): String =
        if (type == "" || type == "") "${prio.ifBlank { "0" }} $content" else content

    override fun read(domain: String): HostZone {
        val json = call("/dns/retrieve/${domain.lowercase()}")
        val raw = records(json).map { o ->
            val type = stringValue(o, "type").orEmpty().uppercase()
            Triple(
                Zone.rel(stringValue(o, "name").orEmpty(), domain),
                type,
                (stringValue(o, "ttl")?.toIntOrNull() ?: 600) to
                    valueOf(type, stringValue(o, "content").orEmpty(), stringValue(o, "prio").orEmpty()),
            )
        }
        val sets = Zone.group(raw)
        val (editable, locked) = sets.partition {
            it.type in SUPPORTED && it.type !in Zone.managedTypes && !(it.name == "@" && it.type == "")
        }
        return HostZone(editable, locked)
    }

    /** A stored record: its id, its normalized value and its TTL. */
    private class Have(val id: String, val value: String, val ttl: Int)

    private fun have(domain: String, sub: String, type: String): List<Have> {
        val path = "/dns/retrieveByNameType/${domain.lowercase()}/$type" +
            if (sub == "@") "" else "/$sub"
        return records(call(path)).map { o ->
            Have(
                stringValue(o, "").orEmpty(),
                Zone.norm(type, valueOf(type, stringValue(o, "content").orEmpty(), stringValue(o, "prio").orEmpty())),
                stringValue(o, "ttl")?.toIntOrNull() ?: 600,
            )
        }
    }

    /**
     * Splits a value back into Porkbun's content field and, for the types that
     * carry one, its priority field.
     */
    private fun content(type: String, value: String): Pair<String, String?> = when (type) {
        "", "" -> {
            val parts = value.trim().split(Regex(""), limit = 2)
            (if (parts.size > 1) parts[1] else "").trimEnd(*charArrayOf()) to parts[0]
        }
        "", "CNAME" -> value.trimEnd(*charArrayOf()) to null
        else -> value to null
    }

    override fun write(domain: String, changes: List<Change>) {
        if (changes.isEmpty()) return
        for (change in changes) {
            val sub = if (change.name == "@") "" else change.name
            val before = change.before?.let { have(domain.lowercase(), change.name, change.type) }.orEmpty()
            val after = change.after?.values.orEmpty()
            // TTLs below 600 are raised to 600.
            val ttl = (change.after?.ttl ?: 600).coerceAtLeast(600)

            // Values no longer wanted are deleted.
            before.filterNot { it.value in after }.forEach { old ->
                call("/dns/delete/${domain.lowercase()}/${old.id}")
            }

            // Values kept are edited when their TTL differs.
            before.filter { it.value in after }.forEach { old ->
                if (change.after != null && old.ttl != ttl) {
                    val (c, prio) = content(change.type, old.value)
                    val edit = "/dns/edit/${domain.lowercase()}/${old.id}"
                    call(edit) {
                        put("name", sub)
                        put("type", change.type)
                        put("content", c)
                        put("ttl", ttl.toString())
                        if (prio != null) put("prio", prio)
                    }
                }
            }

            // Values not there yet are created.
            for (value in after) {
                if (before.any { it.value == value }) continue
                val (c, prio) = content(change.type, value)
                call("/dns/create/${domain.lowercase()}") {
                    put("name", sub)
                    put("type", change.type)
                    put("content", c)
                    put("ttl", ttl.toString())
                    if (prio != null) put("prio", prio)
                }
            }
        }
    }

    // ---- DS records ----------------------------------------------------------

    override fun addDs(domain: String, info: DnssecInfo): String {
        val ds = info.main ?: throw DnsException("There is no fingerprint to hand over yet.")
        call("/dns/createDnssecRecord/${domain.lowercase()}") {
            put("keyTag", ds.tag.toString())
            put("", ds.algorithm.toString())
            put("digestType", ds.digestType.toString())
            put("digest", ds.digest)
        }
        return "Porkbun has the fingerprint. It can take a few minutes before DNSSEC shows as on."
    }

    // ---- Registering domains -------------------------------------------------

    /** Whether a name is free, and its price and renewal price. */
    class Check(val available: Boolean, val premium: Boolean, val price: Double?, val renewal: Double?)

    /**
     * Asks Porkbun whether the name is free and what it costs.
     */
    fun checkDomain(domain: String): Check {
        val json = call("/domain/checkDomain/${domain.lowercase()}")
        val response = json["response"] as? JsonObject
            ?: throw DnsException("Porkbun gave an answer this app does not understand.")
        val renewal = (response["additional"] as? JsonObject)
            ?.get("renewal") as? JsonObject
        return Check(
            available = stringValue(response, "avail").equals("yes", true),
            premium = stringValue(response, "premium").equals("yes", true),
            price = stringValue(response, "price")?.toDoubleOrNull(),
            renewal = renewal?.get("price")?.jsonPrimitive?.contentOrNull?.toDoubleOrNull(),
        )
    }

    /**
     * Buys the name at the given cost in pennies and returns Porkbun's order id,
     * or null when none came back.
     */
    fun register(domain: String, costPennies: Int): String? {
        val json = call("/domain/create/${domain.lowercase()}") {
            put("cost", costPennies)
            put("agreeToTerms", "yes")
        }
        return json["orderId"]?.jsonPrimitive?.contentOrNull
    }

    companion object {
        val SUPPORTED = setOf("", "AAAA", "", "", "", "", "", "")

        val DEFAULT_NS = listOf(
            "curitiba.ns.porkbun.com", "fortaleza.ns.porkbun.com",
            "maceio.ns.porkbun.com", "salvador.ns.porkbun.com",
        )
    }
}
