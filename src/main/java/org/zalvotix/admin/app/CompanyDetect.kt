package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * Figures out whose hardware a server runs on and who its domain is registered
 * with, and backs both off to a provider id where one is known. Every lookup is
 * asked once per instance and quietly does nothing when the answer doesn't come back.
 */
class CompanyDetect(private val c: Controller) {

    /** The id of a known provider named in the text, as its id or by its name. */
    private fun match(vararg names: String): String? {
        // Both sides are lowercased, so matching ignores case; the "any-vps" catalogue entry is
        // never offered as a match.
        val l = names.map { it.lowercase() }
        // A provider name counts only if it has at least 3 letters, and then anywhere in the text.
        // An id must be a whole token: "foo-bar hosting" splits into foo, bar and hosting.
        return ProviderCatalogue.all.firstOrNull { p ->
            p.id != "any-vps" && l.any { t ->
                (p.name.lowercase().length >= 3 && t.contains(p.name.lowercase())) ||
                    t.split(Regex("[^a-z0-9]+")).contains(p.id)
            }
        }?.id
    }

    /** Whose hardware this server runs on, server id to company. From its address. */
    val hosting = mutableStateMapOf<String, FoundCompany?>()
    /** Who a domain is registered with, domain to company. */
    val domain = mutableStateMapOf<String, FoundCompany>()
    private val asked = HashSet<String>()

    /** RDAP for the server's address: the hosting network, and a provider if it is one. */
    fun loadHosting(s: Server) {
        // The key is marked before the lookup, so a failed or empty answer is never retried for
        // this instance. The "h:" and "d:" prefixes keep server ids and domains apart.
        if (!asked.add("h:" + s.id)) return
        // With no address, nothing is looked up, but the server stays marked as asked.
        val ip = c.dnsWanted.ipOf(s)?.takeIf { it.isNotBlank() } ?: return
        c.scope.launch {
            val raw = withContext(c.p.io) {
                // A failed request, a non-2xx code or a body that isn't a JSON object all end the
                // lookup without a result.
                runCatching { c.p.http.request("GET", "https://rdap.org/ip/$ip", mapOf("Accept" to "application/rdap+json"), "") }.getOrNull()
            }?.takeIf { it.code in 200..299 }?.let {
                runCatching { appJson.parseToJsonElement(it.body).jsonObject }.getOrNull()
            } ?: return@launch
            // Collects the vCard "fn" names found anywhere below the element
            fun walk(o: JsonElement?, found: MutableList<String>) {
                // Picks the text after "fn", {}, "text" in the serialised vCard, without decoding
                // the vCard structure.
                when (o) {
                    is JsonObject -> o.forEach { (k, v) ->
                        if (k == "vcardArray") Regex("\"fn\"\\s*,\\s*\\{\\}\\s*,\\s*\"text\"\\s*,\\s*\"([^\"]+)\"").findAll(v.toString())
                            .forEach { found.add(it.groupValues[1]) }
                        else walk(v, found)
                    }
                    is JsonArray -> o.forEach { walk(it, found) }
                    else -> {}
                }
            }
            val names = mutableListOf<String>()
            (raw["name"] as? JsonPrimitive)?.contentOrNull?.let { names.add(it) }
            walk(raw["entities"], names)
            val provider = match(*names.toTypedArray())
            // KnownNetworks is consulted only when no catalogue provider matched.
            val known = if (provider == null) KnownNetworks.match(names) else null
            // With no names at all, null is stored, so the server still appears in the map with no
            // company.
            hosting[s.id] = names.firstOrNull()?.let { first ->
                FoundCompany(
                    provider ?: known?.id,
                    provider?.let { ProviderCatalogue.byId(it)?.name } ?: known?.name ?: first,
                    "its address",
                )
            }
        }
    }

    /** Who the domain is registered with, from the domain check's facts. */
    fun loadDomain(d: String) {
        // A domain is looked up once, whether or not its check succeeds or names a registrar.
        if (!asked.add("d:" + d)) return
        c.scope.launch {
            val r = runCatching { c.domains.detect(d) }.getOrNull()
            r?.registrar?.let { reg ->
                val provider = match(reg)
                val id = match(reg)
                domain[d] = FoundCompany(
                    provider,
                    id?.let { ProviderCatalogue.byId(it)?.name } ?: reg,
                    d,
                )
            }
        }
    }
}
