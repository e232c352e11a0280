package org.zalvotix.admin.domains

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.zalvotix.admin.platform.Http
import org.zalvotix.admin.platform.HttpResult

/**
 * deSEC, through its REST API.
 *
 * Requests use the Token header deSEC asks for. A token scoped to a single
 * domain is used for paths under that domain; otherwise the account token,
 * or any scoped one when there is none.
 */
class DesecHost(
    private val http: Http,
    private val token: String,
    base: String = "https://desec.io/api/v1",
    private val scoped: Map<String, String> = emptyMap(),
) : DnsHost {

    private val base = base.trimEnd(*charArrayOf())

    override val id = "desec"
    override fun supports(type: String) = type in setOf("", "AAAA", "", "", "", "", "", "", "")

    override val name = "deSEC"

    private fun tokenFor(path: String): String {
        val domain = path.removePrefix("/domains/")
            .substringBefore('/').lowercase()
        if (path.startsWith("/domains/") && domain.isNotEmpty())
            scoped[domain]?.let { return it }
        if (token.isNotEmpty()) return token
        return scoped.values.firstOrNull() ?: ""
    }

    private fun headers(path: String) = mapOf(
        "Authorization" to "Token ${tokenFor(path)}",
        "Accept" to "application/json",
        "Content-Type" to "application/json",
    )

    /**
     * What every failure from this host is translated through. deSEC's own
     * wording is passed on where it is given.
     *
     * [forbidden] is what a 403 means on this one call; without it a 403
     * is reported as a token that is not accepted.
     */
    private fun call(method: String, path: String, body: String = "", forbidden: String? = null): HttpResult {
        val r = try {
            http.request(method, "$base$path", headers(path), body)
        } catch (_: Exception) {
            throw DnsException("Couldn't reach deSEC. Check your internet connection.")
        }
        if (r.ok()) return r
        if (r.code == 403 && forbidden != null)
            throw DnsException(forbidden, 403, said = detail(r.body).trim().takeIf { it.isNotEmpty() && !it.startsWith("<") })
        throw DnsException(when (r.code) {
            401, 403 -> "deSEC does not accept the token. Check it in Providers."
            404 -> "deSEC does not have that domain."
            429 -> "deSEC says too many requests. Wait a minute and try again."
            400 -> "deSEC refused the change: ${detail(r.body)}"
            else -> "deSEC answered with an error (${r.code})."
        }, code = r.code)
    }

    private fun detail(body: String): String = try {
        when (val j = Json.parseToJsonElement(body)) {
            is JsonArray -> j.mapNotNull { el ->
                (el as? JsonObject)?.values?.joinToString(" ") { v -> v.toString().trim(*charArrayOf()) }?.takeIf { it.isNotBlank() }
            }.joinToString("; ")
            is JsonObject -> j["detail"]?.jsonPrimitive?.contentOrNull
                ?: j.values.joinToString("; ") { v -> v.toString().trim(*charArrayOf()) }
            else -> body
        }.take(200)
    } catch (_: Exception) { body.take(200) }

    private fun obj(body: String) = try { Json.parseToJsonElement(body) }
        catch (_: Exception) { throw DnsException("deSEC gave an answer this app does not understand.") }

    override fun domains(): List<HostDomain> = obj(call("GET", "/domains/").body)
        .let { (it as? JsonArray) ?: emptyList() }
        .filterIsInstance<JsonObject>()
        .map { d ->
            val ds = d["keys"]?.jsonArray.orEmpty()
                .flatMap { k -> k.jsonObject[""]?.jsonArray.orEmpty().mapNotNull { it.jsonPrimitive.contentOrNull } }
            HostDomain(
                name = d["name"]!!.jsonPrimitive.content.lowercase(),
                registered = false,
                hostsDns = true,
                dnssec = true,
                ds = ds.filter { " 2 " in it || " 13 " in it }.ifEmpty { ds }.take(2),
            )
        }

    override fun read(domain: String): HostZone {
        val all = obj(call("GET", "/domains/$domain/rrsets/").body).let { (it as? JsonArray)
            ?: throw DnsException("deSEC gave an answer this app does not understand.") }
        // empty subname is the apex; managed rrsets are kept apart
        val rrsets = mutableListOf<RRset>()
        val managed = mutableListOf<RRset>()
        for (el in all) {
            val r = el.jsonObject
            val n = r["subname"]?.jsonPrimitive?.contentOrNull.orEmpty().ifEmpty { "@" }
            val t = r["type"]!!.jsonPrimitive.content.uppercase()
            val rr = Zone.rrset(n, t, r["ttl"]?.jsonPrimitive?.intOrNull ?: 3600,
                r["records"]!!.jsonArray.map { it.jsonPrimitive.content })
            if (t in Zone.managedTypes || (n == "@" && t == "")) managed += rr else rrsets += rr
        }
        return HostZone(rrsets.sortedWith(compareBy({ if (it.name == "@") "" else it.name }, { it.type })), managed)
    }

    /** TXT values are sent quoted. */
    private fun content(type: String, v: String) = if (type == "TXT") Zone.quoteTxt(v) else v

    /**
     * deSEC's nameservers are fixed, so this answers without touching the
     * network.
     */
    override fun nameservers(domain: String): List<String> = listOf(
        "", "ns2.desec.org",
    )

    /** The DNSSEC state of one domain, as deSEC reports it. */
    fun dnssec(domain: String): DnssecInfo {
        val d = obj(call("GET", "/domains/${domain.lowercase()}/").body).let { it as? JsonObject }
            ?: throw DnsException("deSEC gave an answer this app does not understand.")
        return parseDnssec(d)
    }

    /** Deletes the deSEC token with this id. */
    fun deleteToken(id: String) {
        call("DELETE", "/auth/tokens/$id/")
    }

    /** Whether a token scoped to this domain is held. */
    fun hasScoped(domain: String) = domain.lowercase() in scoped

    /**
     * Makes a token that may write only [domain]. If its policies cannot be
     * set, the token is deleted again.
     */
    fun makeScopedToken(domain: String): ScopedToken {
        val domain = domain.lowercase()
        val wrongToken = "The key ${org.zalvotix.admin.brand.Brand.name} holds is not " +
            "allowed to make other keys. Make a new key at deSEC with " +
            "\"Can manage tokens\" switched on, replace this one, and try again."
        val made = obj(call("POST", "/auth/tokens/",
            buildJsonObject {
                put("name", "ZalvoTix $domain only")
                put("perm_create_domain", false)
                put("perm_delete_domain", false)
                put("perm_manage_tokens", false)
            }.toString(), forbidden = wrongToken
        ).body).let { it as? JsonObject }
            ?: throw DnsException("deSEC gave an answer this app does not understand.")
        val id = made[""]?.jsonPrimitive?.contentOrNull
        val secret = made["token"]?.jsonPrimitive?.contentOrNull
        if (id == null || secret == null)
            throw DnsException(
                "deSEC made a key but did not hand it over. Delete the key named " +
                    "\"ZalvoTix $domain only\" on deSEC's token page and try again."
            )
        try {
            // A default policy that allows nothing, then one that allows writing this domain.
            call("POST", "/auth/tokens/$id/policies/rrsets/",
                buildJsonObject { put("domain", JsonNull); put("subname", JsonNull); put("type", JsonNull); put("perm_write", false) }.toString())
            call("POST", "/auth/tokens/$id/policies/rrsets/",
                buildJsonObject { put("domain", domain); put("subname", JsonNull); put("type", JsonNull); put("perm_write", true) }.toString())
        } catch (e: Exception) {
            runCatching { call("DELETE", "/auth/tokens/$id/") }
            throw if (e is DnsException) DnsException("deSEC would not limit the new key to $domain, so it was deleted again. ${e.message}", e.code) else e
        }
        return ScopedToken(id, secret, domain)
    }

    /**
     * A domain deSEC already holds is reported as existing without asking
     * to add it.
     */
    override fun createZone(domain: String): ZoneMake {
        if (domains().any { it.name == domain.lowercase() })
            return ZoneMake.Made(nameservers(domain), already = true)
        try {
            call("POST", "/domains/", buildJsonObject { put("name", domain.lowercase()) }.toString(),
                forbidden =
                    "The key ${org.zalvotix.admin.brand.Brand.name} holds is limited to " +
                    "single domains, so it cannot add a new one. Add the domain on the company's " +
                    "website, or connect the account again with a key that may."
            )
        } catch (e: DnsException) {
            if (e.code != 403) {
                // 400 with "unique" is "domain already exists" by another name.
                if (e.code == 400 && e.message.orEmpty().contains("unique"))
                    return ZoneMake.Made(nameservers(domain), already = true)
                throw e
            }
            // A limit named in deSEC's answer is the account's, not the key's.
            val said = e.said.orEmpty()
            if (isDomainLimit(said))
                throw DnsException(
                    "deSEC says your account has reached its limit of domains, so " +
                    "${domain.lowercase()} cannot be added yet. This is a limit on the account, " +
                    "not on the key. Remove a domain you no longer use at deSEC, or ask deSEC to " +
                    "raise the limit (support@desec.io), then try again.",
                    code = 403, link = "https://desec.io/domains", said = said,
                )
            throw DnsException(
                if (token.isEmpty())
                    "${org.zalvotix.admin.brand.Brand.name} holds only keys limited to " +
                    "single domains for deSEC, so it cannot add a new one."
                else
                    "deSEC would not let the key ${org.zalvotix.admin.brand.Brand.name} " +
                    "holds add a new domain.",
                code = 403, needsDomain = true, said = e.said,
            )
        }
        return ZoneMake.Made(nameservers(domain))
    }

    /** Whether deSEC's words name a limit on domains. */
    internal fun isDomainLimit(said: String) =
        said.contains("limit", ignoreCase = true) && said.contains("domain", ignoreCase = true)

    override fun write(domain: String, changes: List<Change>) {
        if (changes.isEmpty()) return
        val body = buildJsonArray {
            for (c in changes) addJsonObject {
                put("subname", if (c.name == "@") "" else c.name)
                put("type", c.type)
                put("ttl", (c.after ?: c.before!!).ttl)
                // no records when the change removes the rrset
                putJsonArray("records") { c.after?.values?.forEach { add(content(c.type, it)) } }
            }
        }
        call("PATCH", "/domains/$domain/rrsets/", body.toString())
    }
}
