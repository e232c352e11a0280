// Stand-in for deSEC's REST API (desec.io/api/v1), under /desec/api/v1: one account's domains, their
// record sets and DNSSEC signing keys, and its tokens, kept in memory. Every call carries
// "Authorization: Token <secret>"; a token without "manage tokens" may not make tokens, one without
// "create domain" may not add domains, and the account holds at most [Desec.limit] domains.
package stubs.companies

import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class Desec : Company {
    override val id = "desec"

    class Token(val id: String, val secret: String, val name: String, val manageTokens: Boolean, val createDomain: Boolean)
    class RRset(val subname: String, val type: String, val ttl: Int, val records: List<String>)

    /** A domain with its record sets (by subname and type) and its signing key. */
    class Domain(val name: String) {
        val rrsets = LinkedHashMap<Pair<String, String>, RRset>()
        val key = SigningKey(name)
    }

    /** A DNSSEC signing key (ECDSA P-256, algorithm 13): its DNSKEY and DS texts, computed from the key. */
    class SigningKey(owner: String) {
        private val rdata: ByteArray
        val dnskey: String
        val tag: Int
        val ds: List<String>

        init {
            val pub = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
                .generateKeyPair().public as ECPublicKey
            fun fixed(n: java.math.BigInteger) = n.toByteArray().takeLast(32).toByteArray().let { ByteArray(32 - it.size) + it }
            val point = fixed(pub.w.affineX) + fixed(pub.w.affineY)
            rdata = byteArrayOf(1, 1, 3, 13) + point
            dnskey = "257 3 13 " + Base64.getEncoder().encodeToString(point)
            var ac = 0L
            rdata.forEachIndexed { i, b -> ac += if (i % 2 == 0) (b.toLong() and 0xff) shl 8 else b.toLong() and 0xff }
            tag = ((ac + (ac shr 16 and 0xffff)) and 0xffff).toInt()
            ds = listOf(2 to "SHA-256", 4 to "SHA-384").map { (type, algo) ->
                val wire = owner.trimEnd('.').lowercase().split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + 0.toByte()
                val digest = MessageDigest.getInstance(algo).digest(wire.toByteArray() + rdata)
                "$tag 13 $type " + digest.joinToString("") { "%02x".format(it) }
            }
        }
    }

    val tokens = ArrayList<Token>()
    val domains = LinkedHashMap<String, Domain>()
    /** How many domains the account may hold. */
    var limit = 15

    /** Gives the account a token; what the tests connect with. */
    @Synchronized fun token(secret: String, manageTokens: Boolean = true, createDomain: Boolean = true) =
        Token(UUID.randomUUID().toString(), secret, "seeded", manageTokens, createDomain).also { tokens += it }

    /** Adds [name] to the account, with deSEC's own name servers at its apex. */
    @Synchronized fun domain(name: String): Domain = domains.getOrPut(name.lowercase()) {
        Domain(name.lowercase()).also { it.rrsets["" to "NS"] = RRset("", "NS", 3600, NS) }
    }

    @Synchronized fun set(domain: String, subname: String, type: String, vararg records: String, ttl: Int = 3600) {
        domain(domain).rrsets[subname to type] = RRset(subname, type, ttl, records.toList())
    }

    @Synchronized override fun handle(call: Call) {
        if (!call.path.startsWith("/api/v1/")) return
        val path = call.path.removePrefix("/api/v1")
        val token = call.header("Authorization")?.removePrefix("Token ")?.let { s -> tokens.firstOrNull { it.secret == s } }
            ?: return call.reply(401, """{"detail":"Invalid token."}""")
        val parts = path.trim('/').split('/')
        // This stub sends no reply for a path or method that matches none of the cases below,
        // unlike deSEC, which answers such requests with an error status such as 404 or 405.
        when {
            path == "/domains/" && call.method == "GET" ->
                call.reply(200, buildJsonArray { domains.values.forEach { add(domainJson(it, keys = false)) } }.toString())
            path == "/domains/" && call.method == "POST" -> create(call, token)
            path == "/auth/tokens/" && call.method == "POST" -> makeToken(call, token)
            parts.size >= 2 && parts[0] == "domains" -> {
                val d = domains[parts[1].lowercase()] ?: return call.reply(404, """{"detail":"Not found."}""")
                when {
                    parts.size == 2 && call.method == "GET" -> call.reply(200, domainJson(d, keys = true).toString())
                    parts.size == 3 && parts[2] == "rrsets" && call.method == "GET" ->
                        call.reply(200, buildJsonArray { d.rrsets.values.forEach { add(rrsetJson(d, it)) } }.toString())
                    parts.size == 3 && parts[2] == "rrsets" && call.method == "PATCH" -> patch(call, d)
                }
            }
        }
    }

    /**
     * Domain objects here carry only name, minimum_ttl and keys, whereas deSEC's domain objects
     * also include fields such as created, published and touched.
     */
    private fun domainJson(d: Domain, keys: Boolean) = buildJsonObject {
        put("name", d.name)
        put("minimum_ttl", 3600)
        if (keys) putJsonArray("keys") {
            addJsonObject {
                put("dnskey", d.key.dnskey)
                putJsonArray("ds") { d.key.ds.forEach { add(it) } }
                put("flags", 257); put("keytype", "csk"); put("managed", true)
            }
        }
    }

    private fun rrsetJson(d: Domain, r: RRset) = buildJsonObject {
        put("domain", d.name); put("subname", r.subname)
        put("name", (if (r.subname.isEmpty()) "" else r.subname + ".") + d.name + ".")
        put("type", r.type); put("ttl", r.ttl)
        putJsonArray("records") { r.records.forEach { add(it) } }
    }

    private fun body(call: Call): JsonElement? = runCatching { Json.parseToJsonElement(call.body) }.getOrNull()

    private fun create(call: Call, token: Token) {
        val name = (body(call) as? JsonObject)?.get("name")?.jsonPrimitive?.contentOrNull?.lowercase()
        if (name == null || !Registry.hostName(name)) return call.reply(400, """{"name":["Invalid value."]}""")
        if (!token.createDomain) return call.reply(403, """{"detail":"You do not have permission to perform this action."}""")
        if (name in domains) return call.reply(400, """{"name":["This domain name conflicts with an existing domain, or is disallowed by policy."]}""")
        if (domains.size >= limit) return call.reply(403, """{"detail":"Domain limit $limit exceeded. Please contact support to create additional domains."}""")
        call.reply(201, domainJson(domain(name), keys = true).toString())
    }

    private fun makeToken(call: Call, token: Token) {
        if (!token.manageTokens) return call.reply(403, """{"detail":"You do not have permission to perform this action."}""")
        val o = body(call) as? JsonObject ?: JsonObject(emptyMap())
        fun flag(k: String) = o[k]?.jsonPrimitive?.booleanOrNull ?: false
        val t = Token(UUID.randomUUID().toString(), UUID.randomUUID().toString().replace("-", ""),
            o["name"]?.jsonPrimitive?.contentOrNull.orEmpty(), flag("perm_manage_tokens"), flag("perm_create_domain"))
        tokens += t
        // This token answer leaves out fields that deSEC sends with a new token, such as created
        // and last_used.
        call.reply(201, buildJsonObject {
            put("id", t.id); put("name", t.name); put("token", t.secret)
            put("perm_manage_tokens", t.manageTokens); put("perm_create_domain", t.createDomain); put("is_valid", true)
        }.toString())
    }

    /** The bulk change: each item replaces one record set; no records removes it. All or nothing. */
    private fun patch(call: Call, d: Domain) {
        val items = (body(call) as? JsonArray)?.map { it as? JsonObject ?: JsonObject(emptyMap()) }
            ?: return call.reply(400, """{"non_field_errors":["Expected a list of items."]}""")
        val sets = items.map { o ->
            RRset(o["subname"]?.jsonPrimitive?.contentOrNull.orEmpty(), o["type"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                o["ttl"]?.jsonPrimitive?.intOrNull ?: 3600,
                (o["records"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content })
        }
        val errors = sets.map { problem(it) }
        if (errors.any { it != null }) return call.reply(400, buildJsonArray {
            errors.forEach { e -> addJsonObject { if (e != null) putJsonArray(e.first) { add(e.second) } } }
        }.toString())
        for (s in sets) if (s.records.isEmpty()) d.rrsets.remove(s.subname to s.type) else d.rrsets[s.subname to s.type] = s
        call.reply(200, buildJsonArray { sets.filter { it.records.isNotEmpty() }.forEach { add(rrsetJson(d, it)) } }.toString())
    }

    /** What deSEC refuses in one record set: the field and its words. */
    private fun problem(s: RRset): Pair<String, String>? {
        val shape = SHAPES[s.type] ?: return "type" to "Resource record type ${s.type} unknown or not supported."
        if (s.records.isNotEmpty() && s.ttl < 3600) return "ttl" to "Ensure this value is greater than or equal to 3600."
        s.records.firstOrNull { !shape.matches(it) }?.let { return "records" to "Record content malformed: $it" }
        return null
    }

    companion object {
        val NS = listOf("ns1.desec.io.", "ns2.desec.org.")
        private const val HOST = """([a-z0-9*_]([a-z0-9_-]*[a-z0-9])?\.)+"""
        /** The record types deSEC takes, each with the shape of its content. */
        private val SHAPES = mapOf(
            "A" to Regex("""\d{1,3}(\.\d{1,3}){3}"""),
            "AAAA" to Regex("""[0-9a-fA-F:.]*:[0-9a-fA-F:.]*"""),
            "CNAME" to Regex(HOST), "NS" to Regex(HOST), "PTR" to Regex(HOST),
            "MX" to Regex("""\d+ ($HOST|\.)"""),
            "SRV" to Regex("""\d+ \d+ \d+ ($HOST|\.)"""),
            "TXT" to Regex("(\"([^\"\\\\]|\\\\.)*\" ?)+"),
            "CAA" to Regex("""\d+ (issue|issuewild|iodef) ".*""""),
        )
    }
}
