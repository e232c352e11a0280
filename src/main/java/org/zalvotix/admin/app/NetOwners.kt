package org.zalvotix.admin.app

import androidx.compose.runtime.mutableStateMapOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import java.util.concurrent.ConcurrentHashMap
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Cache
import org.zalvotix.admin.platform.Http

/**
 * Looks up the company owning an address over RDAP.
 *
 * Answers are cached on disk: a known company for a week, an unknown one
 * for six hours, a failed lookup for ten minutes.
 */
class NetOwners(
    private val http: Http,
    private val cache: Cache,
    private val now: () -> Long,
    private val log: (String) -> Unit = {},
) {
    @Serializable
    private class Entry(
        val id: String? = null,
        val name: String? = null,
        val at: Long = 0,
        val found: Boolean = false,
        val failed: Boolean = false,
        val country: String? = null,
    )

    /** ip → country, learned from answers we already have (no request). */
    fun countryOf(ip: String): String? {
        load()
        /**
         * This ignores freshness, so a stale entry still supplies a country.
         */
        return memory[ip]?.country?.let { countryName(it) }
    }

    private var loaded = false
    private val state = mutableStateMapOf<String, HostCompany>()
    private fun load() {
        if (!loaded) {
            loaded = true
            // The flag is set before reading, so an unreadable or corrupt file leaves the map
            // empty and is not read again.
            cache.read(FILE)?.let { runCatching { appJson.decodeFromString(ser, it) }.getOrNull() }
                ?.forEach { (ip, e) -> memory[ip] = e }
        }
    }
    private val memory = ConcurrentHashMap<String, Entry>()
    private val ser = MapSerializer(String.serializer(), Entry.serializer())

    private fun fresh(e: Entry): Boolean {
        val ttl = when {
            e.found -> FOUND_MS
            e.failed -> FAIL_MS
            else -> MISS_MS
        }
        // With a found entry stored at 0, it is still fresh at 604,799,999 and stale at
        // 604,800,000.
        return now() - e.at < ttl
    }

    /** Known company for an address from cache or from a finished lookup. */
    fun known(ip: String): HostCompany? {
        load()
        // Companies found in this session come before disk entries.
        state[ip]?.let { return it }
        val e = memory[ip] ?: return null
        return if (e.found && e.name != null) HostCompany(e.id, e.name) else null
    }

    private var ipsLoaded = false
    private val lastIps = HashMap<String, String>()
    private val ipSer = MapSerializer(String.serializer(), String.serializer())
    private fun loadIps() {
        if (ipsLoaded) return
        ipsLoaded = true
        cache.read(IPS_FILE)?.let {
            runCatching {
                appJson.decodeFromString(ipSer, it)
            }.getOrNull()
        }?.forEach { (id, ip) -> lastIps[id] = ip }
    }

    /** Last public address remembered for a server, if any. */
    fun lastIpOf(serverId: String): String? { loadIps(); return lastIps[serverId] }

    fun rememberIp(serverId: String, ip: String) {
        loadIps()
        // An unchanged address causes no file write.
        if (lastIps[serverId] == ip) return
        lastIps[serverId] = ip
        // A failed write is ignored; the in-memory value is still updated.
        runCatching {
            cache.write(IPS_FILE, appJson.encodeToString(ipSer, lastIps.toMap()))
        }
    }

    /**
     * Cache-only check: does this address have an answer that is still
     * fresh (hit, miss, or failure)?
     */
    fun hasAnswer(ip: String): Boolean {
        load()
        return memory[ip]?.let { fresh(it) } == true
    }

    /** GET with the RDAP accept header, falling back to a plain get; null unless 2xx. */
    private fun fetch(url: String): String? {
        // The plain get is used only when request() throws. A non-2xx reply from request() gives
        // null with no second attempt.
        val req = runCatching {
            http.request("GET", url, mapOf("Accept" to "application/rdap+json"), "")
        }.getOrNull() ?: runCatching { http.get(url) }.getOrNull()
        return req?.takeIf { it.code in 200..299 }?.body
    }

    /**
     * Tries rdap.org first, then the regional registries directly. The first
     * registry with an answer decides which record gets cached.
     */
    fun lookup(ip: String, label: String = ip): HostCompany? {
        load()
        // A fresh miss or failure returns null here without a new request. Only a fresh hit yields
        // a company, and then only if it has a name.
        if (hasAnswer(ip)) return known(ip)
        val endpoints = listOf(
            "https://rdap.org/ip/$ip",
            "https://rdap.db.ripe.net/ip/$ip",
            "https://rdap.arin.net/registry/ip/$ip",
            "https://rdap.apnic.net/ip/$ip",
            "https://rdap.lacnic.net/rdap/ip/$ip",
            "https://rdap.afrinic.net/rdap/ip/$ip",
        )
        var company: HostCompany? = null
        var country: String? = null
        var network = ""
        var reached = false
        // The first endpoint that returns a 2xx body ends the loop, even if no company matches in
        // it; later registries are not tried.
        for (url in endpoints) {
            val body = fetch(url) ?: continue
            reached = true
            company = companyFrom(body)
            country = countryFrom(body)
            // Keeps only the host, e.g. "rdap.db.ripe.net", for the log line.
            network = url.substringAfter("://").substringBefore('/')
            break
        }
        memory[ip] = Entry(
            company?.id, company?.name, now(),
            found = company != null, failed = !reached, country = country,
        )
        cache.write(FILE, appJson.encodeToString(ser, memory.toMap()))
        val outcome = when {
            company != null -> "${company.name} via $ip ($network)"
            reached -> "no known company in the record of $ip ($network)"
            else -> "no answer for $ip from any registry"
        }
        log("check provider $label: $outcome")
        company?.let { state[ip] = it }
        return company
    }

    private val asked = HashSet<String>()
    /** Starts a background lookup unless the address has a fresh answer
     *  or one is already running. */
    fun ensure(c: Controller, ip: String, label: String = ip) {
        load()
        // add() returns false when a lookup for this address is already running, so parallel calls
        // start one request at most.
        if (hasAnswer(ip) || !asked.add(ip)) return
        c.scope.launch {
            try {
                withContext(c.p.io) { lookup(ip, label) }
            } finally {
                // Clearing the mark lets a later call ask again once the stored answer goes stale.
                asked.remove(ip)
            }
        }
    }

    companion object {
        const val FILE = "net-owners-v2.json"
        const val IPS_FILE = "server-public-ips.json"
        /**
         * 604,800,000 ms is seven days; MISS_MS is 21,600,000 (six hours) and FAIL_MS is 600,000
         * (ten minutes).
         */
        const val FOUND_MS = 7L * 24 * 3_600_000
        const val MISS_MS = 6L * 3_600_000
        const val FAIL_MS = 10L * 60_000

        // ISO 3166-1 alpha-2 → English short names.
        private val countries = mapOf(
            "GB" to "United Kingdom", "DE" to "Germany", "FR" to "France", "NL" to "Netherlands",
            "BG" to "Bulgaria", "US" to "United States", "CA" to "Canada", "FI" to "Finland",
            "SE" to "Sweden", "CH" to "Switzerland", "AT" to "Austria", "PL" to "Poland",
            "IE" to "Ireland", "ES" to "Spain", "IT" to "Italy", "LT" to "Lithuania",
            "RO" to "Romania", "CZ" to "Czechia", "IS" to "Iceland",
        )

        /** Display name of an ISO 3166-1 code; unknown codes pass through. */
        fun countryName(code: String): String =
            countries[code.uppercase()] ?: code.uppercase()

        /** The two-letter registry country out of an RDAP body. */
        fun countryFrom(body: String): String? {
            val cc = runCatching { appJson.parseToJsonElement(body).jsonObject }.getOrNull()
                ?.get("country")?.let { (it as? JsonPrimitive)?.contentOrNull }
            // Only two-character values like "DE" are kept; longer text is dropped.
            return cc?.takeIf { it.length == 2 }
        }

        fun companyFrom(body: String): HostCompany? {
            val doc = runCatching { appJson.parseToJsonElement(body).jsonObject }.getOrNull()
                ?: return null
            val strings = buildList {
                doc["name"]?.let { (it as? JsonPrimitive)?.contentOrNull?.let(::add) }
                walk(this, doc["entities"])
            }
            return KnownNetworks.match(strings)
        }

        private fun walk(out: MutableList<String>, el: JsonElement?) {
            when (el) {
                is JsonObject -> for ((k, v) in el) when (k) {
                    "handle" -> (v as? JsonPrimitive)?.contentOrNull?.let(out::add)
                    "vcardArray" -> Regex("\"fn\"\\s*,\\s*\\{\\}\\s*,\\s*\"text\"\\s*,\\s*\"([^\"]+)\"")
                        .findAll(v.toString()).forEach { out.add(it.groupValues[1]) }
                    else -> walk(out, v)
                }
                is JsonArray -> el.forEach { walk(out, it) }
                else -> Unit
            }
        }
    }
}
