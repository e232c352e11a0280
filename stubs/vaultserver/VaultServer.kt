// Stand-in for a Bitwarden-compatible vault server, the one the vault's BwClient talks to (see README,
// "The vault's jobs and its server's stand-in"). One small HTTP server on 127.0.0.1 that serves only what
// BwClient calls: prelogin, registration and its finish, tokens (password and refresh grants), sync,
// ciphers, folders, the account's password change and revision date, and the organisations' collections
// and users that sharing uses. Accounts, ciphers and folders are kept in memory, stored encrypted as the
// client sent them; it never decrypts. A login is checked against the password hash given at registration.
//   mvn -B test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.vaultserver.VaultServerKt -Dexec.args=18090
package stubs.vaultserver

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import stubs.http.loopbackServer
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** A refusal, answered with [code] and the API's error body. */
class Refused(val code: Int, val body: JsonObject) : Exception(body.toString())

/** One account, with everything it keeps as the client sent it (encrypted). */
class Account(val id: String, val email: String, var hash: String, var key: String, val kdf: JsonObject,
              val publicKey: String, val privateKey: String) {
    var stamp: String = UUID.randomUUID().toString()
    var revision: Long = System.currentTimeMillis()
    val ciphers = LinkedHashMap<String, JsonObject>()
    val folders = LinkedHashMap<String, JsonObject>()
}

/** An organisation: its members by member id and its collections by id. */
class Org(val id: String, val name: String) {
    class Member(val id: String, val email: String, var userId: String?, var status: Int, val type: Int,
                 var key: String?, var collections: JsonArray, val token: String)
    val members = LinkedHashMap<String, Member>()
    val collections = LinkedHashMap<String, JsonObject>()
}

/** The stand-in's server on 127.0.0.1:[port]; its state lives as long as it does. */
class VaultServer(port: Int) : AutoCloseable {
    val port: Int get() = server.address.port
    /** The address a client types: http://127.0.0.1:port. */
    val address: String get() = "http://127.0.0.1:$port"

    val accounts = LinkedHashMap<String, Account>()          // by lowercased e-mail
    private val verifications = HashMap<String, String>()    // e-mail -> token sent to it
    private val sessions = HashMap<String, Pair<Account, String>>()   // access token -> account, stamp
    private val expires = HashMap<String, Long>()
    private val refreshes = HashMap<String, Account>()
    private val orgs = LinkedHashMap<String, Org>()
    private val random = SecureRandom()

    // Made after the state above, since it answers as soon as it is made.
    private val server = loopbackServer(port) { ex ->
        val (code, body) = synchronized(this) {
            try { 200 to route(ex) } catch (r: Refused) { r.code to r.body }
        }
        reply(ex, code, body)
    }

    override fun close() = server.stop(0)

    private fun reply(ex: HttpExchange, code: Int, body: JsonElement?) {
        val bytes = when (body) { null -> ByteArray(0); is JsonPrimitive -> body.content.encodeToByteArray(); else -> body.toString().encodeToByteArray() }
        ex.responseHeaders.set("Content-Type", if (body is JsonPrimitive) "text/plain" else "application/json")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
    }

    private fun route(ex: HttpExchange): JsonElement? {
        val method = ex.requestMethod
        val path = ex.requestURI.rawPath.trimEnd('/')
        val text = ex.requestBody.readBytes().decodeToString()
        val p = path.split('/').drop(1)
        when {
            path == "/identity/accounts/prelogin" -> return prelogin(json(text))
            path == "/identity/accounts/register/send-verification-email" -> return verify(json(text))
            path == "/identity/accounts/register/finish" -> return finish(json(text))
            path == "/identity/connect/token" -> return token(form(text), ex.requestHeaders.getFirst("Auth-Email"))
        }
        if (p.firstOrNull() != "api") throw Refused(404, error("Not found."))
        val me = caller(ex.requestHeaders.getFirst("Authorization"))
        val body = if (text.isBlank()) JsonObject(emptyMap()) else json(text)
        return when {
            path == "/api/sync" && method == "GET" -> sync(me)
            path == "/api/accounts/revision-date" && method == "GET" -> JsonPrimitive(me.revision.toString())
            path == "/api/accounts/password" && method == "POST" -> password(me, body)
            p.getOrNull(1) == "ciphers" -> ciphers(me, method, p.drop(2), body)
            p.getOrNull(1) == "folders" -> folders(me, method, p.getOrNull(2), body)
            p.getOrNull(1) == "organizations" -> organizations(me, method, p.drop(2), body)
            p.getOrNull(1) == "users" && p.getOrNull(3) == "public-key" && method == "GET" ->
                buildJsonObject {
                    val a = accounts.values.firstOrNull { it.id == p[2] } ?: throw Refused(404, error("User not found."))
                    put("userId", a.id); put("publicKey", a.publicKey); put("object", "userKey")
                }
            else -> throw Refused(404, error("Not found."))
        }
    }

    // ---- identity ----

    private fun prelogin(b: JsonObject): JsonObject {
        val a = accounts[str(b, "email").lowercase()]
        // An unknown address gets the default settings, so an address can't be told apart by asking.
        return a?.kdf ?: buildJsonObject {
            put("kdf", 0); put("kdfIterations", 600_000); put("kdfMemory", JsonNull); put("kdfParallelism", JsonNull)
        }
    }

    private fun verify(b: JsonObject): JsonElement {
        val email = str(b, "email").lowercase()
        if (email.isBlank()) throw Refused(400, error("The Email field is required."))
        // No mail leaves this host: the token is handed back, as a server without mail does.
        return JsonPrimitive(newToken().also { verifications[email] = it })
    }

    private fun finish(b: JsonObject): JsonElement? {
        val email = str(b, "email").lowercase()
        if (accounts.containsKey(email)) throw Refused(400, error("Email '$email' is already taken."))
        if (verifications[email] == null || verifications[email] != str(b, "emailVerificationToken"))
            throw Refused(400, error("Invalid token."))
        val hash = str(b, "masterPasswordHash")
        val key = str(b, "userSymmetricKey")
        if (hash.isEmpty() || key.isEmpty()) throw Refused(400, error("The model state is invalid."))
        val keys = b["userAsymmetricKeys"] as? JsonObject
        val kdf = buildJsonObject {
            put("kdf", b["kdf"]?.jsonPrimitive?.intOrNull ?: 0)
            put("kdfIterations", b["kdfIterations"]?.jsonPrimitive?.intOrNull ?: 600_000)
            put("kdfMemory", b["kdfMemory"] ?: JsonNull); put("kdfParallelism", b["kdfParallelism"] ?: JsonNull)
        }
        verifications.remove(email)
        accounts[email] = Account(UUID.randomUUID().toString(), email, hash, key, kdf,
            str(keys, "publicKey"), str(keys, "encryptedPrivateKey"))
        // A member invited before the account was made is joined to it now.
        orgs.values.flatMap { it.members.values }.filter { it.email == email }.forEach { it.userId = accounts[email]!!.id }
        return null
    }

    private fun token(f: Map<String, String>, authEmail: String?): JsonObject {
        val account = when (f["grant_type"]) {
            "password" -> {
                val a = accounts[f["username"].orEmpty().lowercase()]
                val wanted = Base64.getUrlEncoder().withoutPadding().encodeToString(f["username"].orEmpty().encodeToByteArray())
                if (authEmail != wanted) throw Refused(400, grantError("Auth-Email header invalid."))
                // The master password hash is kept and compared exactly as the client sent it at
                // registration. The Bitwarden server hashes that value again before storing it and
                // checks logins against the stored result.
                if (a == null || !MessageDigest.isEqual(a.hash.encodeToByteArray(), f["password"].orEmpty().encodeToByteArray()))
                    throw Refused(400, grantError("Username or password is incorrect. Try again."))
                a
            }
            "refresh_token" -> refreshes.remove(f["refresh_token"].orEmpty()) ?: throw Refused(400, buildJsonObject { put("error", "invalid_grant") })
            else -> throw Refused(400, buildJsonObject { put("error", "unsupported_grant_type") })
        }
        val access = newToken()
        val refresh = newToken()
        sessions[access] = account to account.stamp
        expires[access] = System.currentTimeMillis() + 3_600_000
        refreshes[refresh] = account
        return buildJsonObject {
            put("access_token", access); put("expires_in", 3600); put("token_type", "Bearer")
            put("refresh_token", refresh); put("scope", "api offline_access")
            put("Key", account.key); put("PrivateKey", account.privateKey)
            put("Kdf", account.kdf["kdf"]!!); put("KdfIterations", account.kdf["kdfIterations"]!!)
            put("KdfMemory", account.kdf["kdfMemory"]!!); put("KdfParallelism", account.kdf["kdfParallelism"]!!)
            put("ResetMasterPassword", false); put("ForcePasswordReset", false)
        }
    }

    /** The account behind a bearer token that is known, unexpired and from before the last password change. */
    private fun caller(header: String?): Account {
        val t = header?.removePrefix("Bearer ")?.trim().orEmpty()
        val (a, stamp) = sessions[t] ?: throw Refused(401, error("Unauthorized."))
        if (stamp != a.stamp || System.currentTimeMillis() > (expires[t] ?: 0L)) {
            sessions.remove(t); throw Refused(401, error("Unauthorized."))
        }
        return a
    }

    // ---- the account ----

    private fun password(me: Account, b: JsonObject): JsonElement? {
        if (!MessageDigest.isEqual(me.hash.encodeToByteArray(), str(b, "masterPasswordHash").encodeToByteArray()))
            throw Refused(400, error("Invalid password."))
        val hash = str(b, "newMasterPasswordHash"); val key = str(b, "key")
        if (hash.isEmpty() || key.isEmpty()) throw Refused(400, error("The model state is invalid."))
        me.hash = hash; me.key = key
        // Every session of the account ends with the old password.
        me.stamp = UUID.randomUUID().toString()
        refreshes.values.removeIf { it === me }
        touch(me)
        return null
    }

    private fun sync(me: Account): JsonObject {
        val mine = orgs.values.mapNotNull { o -> o.members.values.firstOrNull { it.userId == me.id && it.status == 2 }?.let { o to it } }
        return buildJsonObject {
            put("profile", buildJsonObject {
                put("id", me.id); put("email", me.email); put("key", me.key); put("privateKey", me.privateKey)
                put("securityStamp", me.stamp); put("object", "profile")
                put("organizations", JsonArray(mine.map { (o, m) ->
                    buildJsonObject {
                        put("id", o.id); put("name", o.name); put("key", m.key); put("status", m.status)
                        // Every organisation the caller is confirmed in is reported as enabled.
                        // The Bitwarden server can report a disabled organisation here.
                        put("type", m.type); put("organizationUserId", m.id); put("enabled", true); put("object", "profileOrganization")
                    }
                }))
            })
            put("folders", JsonArray(me.folders.values.toList()))
            put("collections", JsonArray(mine.flatMap { (o, m) -> o.collections.values.filter { seen(m, it) } }))
            put("ciphers", JsonArray(me.ciphers.values.toList() + mine.flatMap { (o, _) ->
                accounts.values.flatMap { it.ciphers.values }.filter { str(it, "organizationId") == o.id }
            }))
            put("domains", buildJsonObject {
                // Both equivalent-domain lists are always empty here. The Bitwarden server's sync
                // includes its global equivalent-domain table unless the client asks to leave it
                // out.
                put("equivalentDomains", JsonArray(emptyList())); put("globalEquivalentDomains", JsonArray(emptyList()))
                put("object", "domains")
            })
            put("object", "sync")
        }
    }

    private fun touch(me: Account) { me.revision = maxOf(System.currentTimeMillis(), me.revision + 1) }

    private fun now(): String = Instant.now().toString()

    // ---- ciphers ----

    private fun ciphers(me: Account, method: String, rest: List<String>, b: JsonObject): JsonElement? {
        val id = rest.getOrNull(0)
        if (id == "delete" && method == "POST") {
            val ids = (b["ids"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }
            ids.forEach { me.ciphers.remove(it) }
            touch(me)
            return null
        }
        if (id == null) {
            if (method != "POST") throw Refused(404, error("Not found."))
            return store(me, UUID.randomUUID().toString(), b, null)
        }
        val old = me.ciphers[id] ?: throw Refused(404, error("Resource not found."))
        return when (method) {
            "GET" -> old
            "PUT" -> {
                val known = (b["lastKnownRevisionDate"] as? JsonPrimitive)?.contentOrNull
                if (known != null && known != str(old, "revisionDate"))
                    throw Refused(400, error("The client copy of this cipher is out of date. Resync the client and try again."))
                store(me, id, b, old)
            }
            "DELETE" -> { me.ciphers.remove(id); touch(me); null }
            else -> throw Refused(404, error("Not found."))
        }
    }

    /** Keeps the client's body as it came, with the server's own fields set. */
    private fun store(me: Account, id: String, b: JsonObject, old: JsonObject?): JsonObject {
        val owner = (b["encryptedFor"] as? JsonPrimitive)?.contentOrNull.orEmpty()
        if (owner.isNotEmpty() && owner != me.id) throw Refused(400, error("Cipher was not encrypted for the current user. Please try again."))
        val folder = (b["folderId"] as? JsonPrimitive)?.contentOrNull
        if (folder != null && folder !in me.folders) throw Refused(400, error("Invalid folder."))
        // Every stored cipher is marked "edit" and "viewPassword" true, organisation ciphers
        // included. The Bitwarden server sets both from the caller's collection rights, so a
        // read-only or hidden-password collection still shows full rights here.
        val kept = JsonObject(b - "encryptedFor" - "lastKnownRevisionDate" + mapOf(
            "id" to JsonPrimitive(id), "revisionDate" to JsonPrimitive(now()),
            "creationDate" to (old?.get("creationDate") ?: JsonPrimitive(now())), "deletedDate" to JsonNull,
            "edit" to JsonPrimitive(true), "viewPassword" to JsonPrimitive(true), "object" to JsonPrimitive("cipher"),
        ))
        me.ciphers[id] = kept
        touch(me)
        return kept
    }

    // ---- folders ----

    private fun folders(me: Account, method: String, id: String?, b: JsonObject): JsonElement? {
        if (id == null && method == "POST") return folder(me, UUID.randomUUID().toString(), b)
        if (id == null || id !in me.folders) throw Refused(404, error("Resource not found."))
        return when (method) {
            "PUT" -> folder(me, id, b)
            "DELETE" -> {
                me.folders.remove(id)
                // The folder's items stay, with no folder.
                for ((cid, c) in me.ciphers.toList()) if (str(c, "folderId") == id)
                    me.ciphers[cid] = JsonObject(c + ("folderId" to JsonNull))
                touch(me)
                null
            }
            else -> throw Refused(404, error("Not found."))
        }
    }

    private fun folder(me: Account, id: String, b: JsonObject): JsonObject {
        val name = str(b, "name").ifEmpty { throw Refused(400, error("The Name field is required.")) }
        return buildJsonObject { put("id", id); put("name", name); put("revisionDate", now()); put("object", "folder") }
            .also { me.folders[id] = it; touch(me) }
    }

    // ---- organisations: their collections and users ----

    private fun organizations(me: Account, method: String, rest: List<String>, b: JsonObject): JsonElement? {
        if (rest.isEmpty() && method == "POST") {
            val o = Org(UUID.randomUUID().toString(), str(b, "name"))
            val first = UUID.randomUUID().toString()
            val mid = UUID.randomUUID().toString()
            o.members[mid] = Org.Member(mid, me.email, me.id, 2, 0, str(b, "key"), JsonArray(listOf(access(first))), "")
            o.collections[first] = collection(o, first, str(b, "collectionName"))
            orgs[o.id] = o
            touch(me)
            return buildJsonObject { put("id", o.id); put("name", o.name); put("object", "organization") }
        }
        val o = orgs[rest[0]] ?: throw Refused(404, error("Resource not found."))
        val mine = o.members.values.firstOrNull { it.userId == me.id } ?: throw Refused(404, error("Resource not found."))
        val runs = mine.status == 2 && mine.type <= 1
        val what = rest.getOrNull(1)
        val id = rest.getOrNull(2)
        if (what == "users" && rest.getOrNull(3) == "accept" && method == "POST") {
            val m = o.members[id] ?: throw Refused(404, error("Resource not found."))
            if (m.email != me.email || m.status != 0 || m.token != str(b, "token")) throw Refused(400, error("Invalid token."))
            m.status = 1
            return null
        }
        if (!runs) throw Refused(404, error("Resource not found."))
        return when (what) {
            "collections" -> when {
                id == null && method == "GET" -> list(o.collections.values)
                id == null && method == "POST" -> UUID.randomUUID().toString().let { cid ->
                    collection(o, cid, str(b, "name")).also { o.collections[cid] = it; grant(o, cid, b) }
                }
                id in o.collections && method == "PUT" -> collection(o, id!!, str(b, "name")).also { o.collections[id] = it; grant(o, id, b) }
                id in o.collections && method == "DELETE" -> { o.collections.remove(id); null }
                else -> throw Refused(404, error("Resource not found."))
            }
            "users" -> when {
                id == null && method == "GET" -> list(o.members.values.map { m ->
                    buildJsonObject {
                        put("id", m.id); put("userId", m.userId?.let { JsonPrimitive(it) } ?: JsonNull); put("email", m.email)
                        put("status", m.status); put("type", m.type); put("collections", m.collections); put("object", "organizationUserUserDetails")
                    }
                })
                id == "invite" && method == "POST" -> {
                    for (e in (b["emails"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content.lowercase() }) {
                        if (o.members.values.any { it.email == e }) throw Refused(400, error("This user has already been invited."))
                        val mid = UUID.randomUUID().toString()
                        val m = Org.Member(mid, e, accounts[e]?.id, 0, b["type"]?.jsonPrimitive?.intOrNull ?: 2, null,
                            (b["collections"] as? JsonArray) ?: JsonArray(emptyList()), newToken())
                        o.members[mid] = m
                        // The invitation's mail, on this host's console.
                        println("vault stand-in: $e is invited to ${o.id} as member $mid, token ${m.token}")
                    }
                    null
                }
                id in o.members && rest.getOrNull(3) == "confirm" && method == "POST" -> {
                    val m = o.members[id]!!
                    if (m.status != 1) throw Refused(400, error("User not accepted."))
                    m.key = str(b, "key"); m.status = 2
                    null
                }
                id in o.members && rest.size == 3 && method == "DELETE" -> { o.members.remove(id); null }
                else -> throw Refused(404, error("Resource not found."))
            }
            else -> throw Refused(404, error("Not found."))
        }
    }

    private fun access(collection: String) = buildJsonObject {
        put("id", collection); put("readOnly", false); put("hidePasswords", false); put("manage", true)
    }

    private fun collection(o: Org, id: String, name: String) = buildJsonObject {
        put("id", id); put("organizationId", o.id); put("name", name); put("externalId", JsonNull); put("object", "collection")
    }

    /** A PUT or POST of a collection names every member who sees it. */
    private fun grant(o: Org, collection: String, b: JsonObject) {
        val ids = (b["users"] as? JsonArray).orEmpty().mapNotNull { (it as? JsonObject)?.let { u -> str(u, "id") } }.toSet()
        for (m in o.members.values) {
            val others = m.collections.filter { str(it as JsonObject, "id") != collection }
            m.collections = JsonArray(if (m.id in ids || m.type == 0) others + access(collection) else others)
        }
    }

    private fun seen(m: Org.Member, c: JsonObject) = m.collections.any { str(it as JsonObject, "id") == str(c, "id") }

    private fun list(items: Collection<JsonElement>) = buildJsonObject {
        put("data", JsonArray(items.toList())); put("continuationToken", JsonNull); put("object", "list")
    }

    // ---- wire helpers ----

    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also { random.nextBytes(it) })

    private fun json(text: String): JsonObject = try {
        Json.parseToJsonElement(text) as? JsonObject ?: throw Refused(400, error("The model state is invalid."))
    } catch (e: IllegalArgumentException) {
        throw Refused(400, error("The model state is invalid."))
    }

    private fun form(text: String): Map<String, String> = text.split('&').filter { '=' in it }.associate {
        URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
    }

    private fun str(o: JsonObject?, key: String): String = (o?.get(key) as? JsonPrimitive)?.contentOrNull.orEmpty()

    private fun error(message: String) = buildJsonObject {
        put("message", message); put("validationErrors", JsonNull); put("object", "error")
    }

    private fun grantError(message: String) = buildJsonObject {
        put("error", "invalid_grant"); put("error_description", "invalid_username_or_password")
        put("ErrorModel", buildJsonObject { put("Message", message); put("Object", "error") })
    }
}

fun main(args: Array<String>) {
    val s = VaultServer(args.firstOrNull()?.toIntOrNull() ?: 18090)
    println("vault server stand-in on ${s.address}: type it as the server's address on the vault's Server details card")
}
