// Stand-in for RDAP, the registries' public lookup of who registered a domain and until when, and for
// IANA's bootstrap file that names the RDAP service of each ending. It answers from [Registry], the
// record the registrars' stand-ins (Namecheap, Porkbun, Njalla, OVH) write when a domain is registered
// with them: GET /domain/<name> and GET /dns.json, under /rdap/.
package stubs.companies

import java.time.LocalDate
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonArray
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/** Which registrar holds which domain, since when and until when: shared by the registrars and RDAP. */
class Registry {
    class Entry(val domain: String, val registrar: String, val created: LocalDate, var expires: LocalDate)

    private val entries = LinkedHashMap<String, Entry>()

    @Synchronized fun of(domain: String): Entry? = entries[domain.lowercase()]

    @Synchronized fun held(registrar: String): List<Entry> = entries.values.filter { it.registrar == registrar }

    /** Registers a free [domain] at [registrar] for [years]; null when someone holds it already. */
    @Synchronized fun register(domain: String, registrar: String, years: Int = 1, from: LocalDate = LocalDate.now()): Entry? {
        val d = domain.lowercase()
        if (d in entries) return null
        return Entry(d, registrar, from, from.plusYears(years.toLong())).also { entries[d] = it }
    }

    companion object {
        private val label = Regex("^[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?$")

        /** Whether [name] is a host name: letter-digit-hyphen labels, at least two of them. */
        fun hostName(name: String): Boolean =
            name.trimEnd('.').lowercase().split('.').let { l -> l.size >= 2 && l.all { label.matches(it) } }
    }
}

class Rdap(private val registry: Registry) : Company {
    override val id = "rdap"

    override fun handle(call: Call) {
        if (call.method != "GET") return call.reply(405, """{"errorCode":405,"title":"Method not allowed"}""")
        when {
            call.path == "/dns.json" -> call.reply(200, bootstrap(call))
            call.path.startsWith("/domain/") -> {
                val e = registry.of(call.path.removePrefix("/domain/"))
                    ?: return call.reply(404, """{"errorCode":404,"title":"Not Found"}""", "application/rdap+json")
                call.reply(200, domain(e), "application/rdap+json")
            }
        }
    }

    /** The bootstrap file: every ending held here, served by this stand-in. */
    private fun bootstrap(call: Call): String {
        val tlds = REGISTRARS.values.flatMap { registry.held(it) }.map { it.domain.substringAfterLast('.') }.distinct().sorted()
        val here = "http://${call.header("Host")}/$id/"
        return buildJsonObject {
            put("version", "1.0")
            put("publication", LocalDate.now().toString() + "T00:00:00Z")
            putJsonArray("services") {
                if (tlds.isNotEmpty()) addJsonArray {
                    addJsonArray { tlds.forEach { add(it) } }
                    addJsonArray { add(here) }
                }
            }
        }.toString()
    }

    private fun domain(e: Registry.Entry) = buildJsonObject {
        putJsonArray("rdapConformance") { add("rdap_level_0") }
        put("objectClassName", "domain")
        put("ldhName", e.domain)
        putJsonArray("status") { add("client transfer prohibited") }
        putJsonArray("events") {
            addJsonObject { put("eventAction", "registration"); put("eventDate", "${e.created}T00:00:00Z") }
            addJsonObject { put("eventAction", "expiration"); put("eventDate", "${e.expires}T00:00:00Z") }
        }
        putJsonArray("entities") {
            addJsonObject {
                put("objectClassName", "entity")
                putJsonArray("roles") { add("registrar") }
                putJsonArray("vcardArray") {
                    add("vcard")
                    addJsonArray {
                        addJsonArray { add("version"); addJsonObject {}; add("text"); add("4.0") }
                        addJsonArray { add("fn"); addJsonObject {}; add("text"); add(e.registrar) }
                    }
                }
            }
        }
    }.toString()

    companion object {
        /** The registrars' names as RDAP shows them, by company id. */
        val REGISTRARS = mapOf(
            "namecheap" to "NameCheap, Inc.", "porkbun" to "Porkbun LLC",
            "njalla" to "1337 Services LLC", "ovh" to "OVH sas",
        )
    }
}
