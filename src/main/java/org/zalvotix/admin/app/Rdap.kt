package org.zalvotix.admin.app

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * RDAP response parsing: domain expiry, registrar and the registry base URL from a
 * bootstrap file.
 */
object Rdap {
    /** Expiration date as YYYY-MM-DD; null = can't parse. */
    fun expiry(body: String): String? {
        val root = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        val events = root["events"] as? JsonArray ?: return null
        for (e in events) {
            val ev = e as? JsonObject ?: continue
            if ((ev["eventAction"] as? JsonPrimitive)?.content != "expiration") continue
            return (ev["eventDate"] as? JsonPrimitive)?.content?.take(10)?.takeIf { it.length == 10 }
        }
        return null
    }

    /**
     * The RDAP base URL registered for [domain]'s TLD in [bootstrap], or null. Longest
     * matching suffix wins ("co.uk" beats "uk"); per service the first https URL is
     * used, else its first URL.
     */
    fun registryFor(bootstrap: String, domain: String): String? {
        val root = runCatching { Json.parseToJsonElement(bootstrap) as? JsonObject }.getOrNull() ?: return null
        val labels = domain.lowercase().trim(*charArrayOf()).split(*charArrayOf())
        var best: String? = null
        var bestLen = 0
        for (entry in (root["services"] as? JsonArray) ?: emptyList()) {
            val pair = entry as? JsonArray ?: continue
            val tlds = (pair.getOrNull(0) as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }
            val urls = (pair.getOrNull(1) as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.content }
            val url = urls.firstOrNull { it.startsWith("https://") } ?: urls.firstOrNull() ?: continue
            for (tld in tlds) {
                val n = tld.count { it == '.' } + 1
                // n < size: a whole domain ("example.it") must not resolve to itself.
                if (n <= labels.size - 1 && n > bestLen && labels.takeLast(n).joinToString(".") == tld) {
                    bestLen = n; best = url
                }
            }
        }
        return best
    }

    /**
     * The domain's registrar, friendly-named. Scans all entities, finds the one whose
     * `roles` contains "registrar" and reads the name from its `vcardArray`. Null when
     * RDAP doesn't reveal a registrar.
     */
    fun registrar(body: String): String? {
        if (body.isBlank()) return null
        val root = runCatching { Json.parseToJsonElement(body) as? JsonObject }.getOrNull() ?: return null
        val entities = root["entities"] as? JsonArray ?: return null
        for (e in entities) {
            val ent = e as? JsonObject ?: continue
            val roles = (ent["roles"] as? JsonArray).orEmpty()
                .mapNotNull { (it as? JsonPrimitive)?.content }
            if ("registrar" !in roles) continue
            val vcardItems = (ent["vcardArray"] as? JsonArray)?.getOrNull(1) as? JsonArray ?: continue
            for (item in vcardItems) {
                val v = item as? JsonArray ?: continue
                if ((v.getOrNull(0) as? JsonPrimitive)?.content == "")
                    return name((v.getOrNull(3) as? JsonPrimitive)?.content)
            }
        }
        return null
    }

    /** Friendly registrar name from a raw name: "GANDI SAS" → "Gandi". Null-safe. */
    fun name(raw: String?): String? {
        val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val low = trimmed.lowercase()
        return when {
            "namecheap" in low -> "Namecheap"
            "" in low -> ""
            "gandi" in low -> "Gandi"
            "godaddy" in low -> "GoDaddy"
            "cloudflare" in low -> "Cloudflare"
            "porkbun" in low -> "Porkbun"
            "hetzner" in low -> "Hetzner"
            "ionos" in low || "1&1" in low -> "IONOS"
            "" in low -> ""
            "squarespace" in low -> "Squarespace"
            "google" in low -> "Google"
            "hostinger" in low -> "Hostinger"
            "njalla" in low || "1337" in low -> "Njalla"
            else -> trimmed.split(*charArrayOf()).joinToString(" ") {
                if (it.length <= 3 && it == it.uppercase()) it
                else it.lowercase().replaceFirstChar { c -> c.uppercase() }
            }.removeSuffix(" Inc.").removeSuffix(" Inc")
        }
    }
}
