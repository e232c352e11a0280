package org.zalvotix.vault.core

import java.net.URLEncoder
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Client for a Bitwarden-compatible server: logs in or registers, syncs, and moves
 * already-encrypted items, folders and shares over the [Http] seam. Keys are derived
 * through [BwCrypto]; only the login hash of the master key is sent.
 */
class BwClient(
    private val http: Http,
    address: String,
    /** Identifies this device to the server. */
    val deviceId: String = UUID.randomUUID().toString(),
    private val deviceName: String = "LibreVault",
    private val deviceType: Int = 8,
) {
    private val base = address.trim().trimEnd(*charArrayOf())
    private var token: String? = null
    private var refresh: String? = null
    private var userId = ""

    /** Client headers sent with every request. */
    private val common = mapOf(
        "Bitwarden-Client-Version" to "",
        "Device-Type" to "8",
    )

    private fun auth(): Map<String, String> =
        common + (token?.let { mapOf("Authorization" to "Bearer $it") } ?: emptyMap())

    /** Marks a cipher as encrypted for the signed-in user (the user id read at login). */
    private fun withOwner(c: JsonObject): JsonObject =
        JsonObject(c + ("encryptedFor" to JsonPrimitive(userId)))

    /**
     * Authenticated request that, on a 401, renews the access token once with the
     * refresh token and retries. Only meaningful after [login].
     */
    private fun authed(method: String, url: String, body: String? = null): Reply {
        val first = http.request(method, url, body, auth())
        if (first.code != 401 || refresh == null) return first
        if (!renew()) return first // refresh failed, surface the original 401
        return http.request(method, url, body, auth())
    }

    /**
     * Trade the refresh token for a new access token, and store the new refresh token
     * when one comes back. Returns true if the session is usable again. Serialised so
     * two renews never use the same refresh token at once.
     */
    private fun renew(): Boolean = synchronized(this) {
        val rt = refresh ?: return false
        val form = "grant_type=refresh_token&client_id=web&refresh_token=" + URLEncoder.encode(rt, "UTF-8")
        val reply = try {
            http.request("POST", "$base/identity/connect/token", form, common, true)
        } catch (_: Exception) {
            return false
        }
        if (!reply.ok) return false
        val answer = try { json(reply.body) } catch (_: Exception) { return false }
        val access = answer["access_token"]?.jsonPrimitive?.content ?: return false
        token = access
        answer["refresh_token"]?.jsonPrimitive?.content?.let { refresh = it }
        return true
    }

    private fun json(s: String): JsonObject =
        try {
            Json.parseToJsonElement(s) as? JsonObject ?: buildJsonObject { }
        } catch (_: Exception) {
            buildJsonObject { }
        }

    /** Throw [ServerRefused] with the server's own status and a short slice of the body. */
    private fun refuse(r: Reply, what: String): Nothing =
        throw ServerRefused(r.code, "$what: ${r.code} ${r.body.take(200)}")

    /** A 5xx is reported as [GatewayDown]: the server is not answering, rather than refusing. */
    private fun gatewayDown(r: Reply, what: String) {
        if (r.code in 500..599) throw GatewayDown(r.code, "$what: the server is not answering (${r.code})")
    }

    /** Read an integer field under its given name or, failing that, with the first
     * letter uppercased. */
    private fun intField(o: JsonObject, key: String): Int? {
        val v = o[key]
            ?: o[key.replaceFirstChar { it.uppercase() }]
        return v?.jsonPrimitive?.intOrNull
    }

    /** Pull the KDF parameters out of a prelogin or login answer; missing values
     * fall back to defaults. */
    private fun kdfOf(o: JsonObject, iterKey: String) = Kdf(
        type = intField(o, "") ?: 0,
        iterations = intField(o, iterKey) ?: 600_000,
        memoryMiB = intField(o, "kdfMemory") ?: 0,
        parallelism = intField(o, "kdfParallelism") ?: 0,
    )

    /** Ask the server how this account derives its key. */
    fun prelogin(email: String): Kdf {
        val r = http.request(
            "POST", "$base/identity/accounts/prelogin",
            buildJsonObject { put("email", email) }.toString(),
        )
        gatewayDown(r, "prelogin")
        if (!r.ok) refuse(r, "prelogin")
        return kdfOf(json(r.body), "kdfIterations")
    }

    /** The fields every signup body shares: the e-mail, the login hash of the master
     * key and the KDF settings. */
    private fun signupCommon(email: String, master: ByteArray, password: String, kdf: Kdf) = buildJsonObject {
        put("email", email)
        put("masterPasswordHash", BwCrypto.loginHash(master, password))
        put("masterPasswordHint", JsonNull)
        put("", kdf.type)
        put("kdfIterations", kdf.iterations)
        if (kdf.type == 1) {
            put("kdfMemory", kdf.memoryMiB)
            put("kdfParallelism", kdf.parallelism)
        } else {
            put("kdfMemory", JsonNull)
            put("kdfParallelism", JsonNull)
        }
    }

    /** A signup body with fresh keys, built without contacting the server. The master
     * key and the user key stay on the device; the body carries only the login hash
     * and the wrapped keys. */
    fun prepareSignup(email: String, password: String, kdf: Kdf): String {
        val master = BwCrypto.masterKey(password, email, kdf)
        val userKey = BwCrypto.newUserKey()
        val (pub, priv) = BwCrypto.newRsaKeys(userKey)
        val keys = buildJsonObject { put("publicKey", pub); put("encryptedPrivateKey", priv) }
        return buildJsonObject {
            signupCommon(email, master, password, kdf).forEach { (k, v) -> put(k, v) }
            put("userSymmetricKey", BwCrypto.wrapUserKey(userKey, master))
            put("userAsymmetricKeys", keys)
        }.toString()
    }

    /**
     * Self-host registration: derive the key, send only the verifier, create the
     * account. Sent without an auth header. Asks for a verification token first and
     * finishes with it; a server that does not know those paths (404/405) is sent the
     * older register body instead.
     */
    fun register(email: String, password: String, kdf: Kdf): UserKey {
        val master = BwCrypto.masterKey(password, email, kdf)
        val userKey = BwCrypto.newUserKey()
        val (pub, priv) = BwCrypto.newRsaKeys(userKey)
        val keys = buildJsonObject { put("publicKey", pub); put("encryptedPrivateKey", priv) }
        val signup = signupCommon(email, master, password, kdf)
        val body = buildJsonObject {
            signup.forEach { (k, v) -> put(k, v) }
            put("userSymmetricKey", BwCrypto.wrapUserKey(userKey, master))
            put("userAsymmetricKeys", keys)
        }

        val verifyResp = http.request(
            "POST",
            "$base/identity/accounts/register/send-verification-email",
            buildJsonObject { put("email", email); put("name", "LibreVault"); put("receiveMarketingEmails", false) }
                .toString(),
        )
        val verificationToken = if (verifyResp.ok) verifyResp.body.trim() else ""
        val verifiedBody = buildJsonObject {
            body.forEach { (k, v) -> put(k, v) }
            put("emailVerificationToken", verificationToken)
        }
        var r = verifyResp
        if (r.code != 404 && r.code != 405) {
            r = http.request("POST", "$base/identity/accounts/register/finish", verifiedBody.toString())
        }
        // Older servers: the single-step register paths.
        if (r.code == 404 || r.code == 405) {
            val combined = buildJsonObject {
                signup.forEach { (k, v) -> put(k, v) }
                put("name", "LibreVault")
                put("key", BwCrypto.wrapUserKey(userKey, master))
                put("keys", keys)
            }
            r = http.request("POST", "$base/identity/accounts/register", combined.toString())
            if (r.code == 404 || r.code == 405)
                r = http.request("POST", "$base/api/accounts/register", combined.toString())
        }
        if (!r.ok) refuse(r, "register")
        return userKey
    }

    private fun urlEncode(s: String) = URLEncoder.encode(s, "UTF-8")

    /**
     * Log in with a password grant, optionally with a two-step code, and keep the
     * access and refresh tokens for later calls. A refusal throws [ServerRefused];
     * an answer that lists two-step providers throws [TwoFactorRequired] with them.
     */
    fun login(
        email: String, masterKey: ByteArray, password: String, twoStepCode: String? = null,
    ): LoginAnswer {
        val form = buildString {
            append("grant_type=password")
            append("&username=").append(urlEncode(email))
            append("&password=").append(urlEncode(BwCrypto.loginHash(masterKey, password)))
            append("&scope=").append(urlEncode("api offline_access"))
            append("&client_id=").append("web")
            append("&deviceType=").append(deviceType)
            append("&deviceIdentifier=").append(urlEncode(deviceId))
            append("&deviceName=").append(urlEncode(deviceName))
            twoStepCode?.let { code ->
                append("&twoFactorToken=").append(urlEncode(code.trim()))
                append("&twoFactorProvider=0&twoFactorRemember=0")
            }
        }
        // The e-mail as unpadded url-safe base64 of its UTF-8 bytes.
        val authEmail = java.util.Base64.getUrlEncoder().withoutPadding()
            .encodeToString(email.toByteArray(Charsets.UTF_8))

        val r = http.request(
            "POST", "$base/identity/connect/token", form,
            common + ("Auth-Email" to authEmail), true,
        )
        gatewayDown(r, "login")
        if (!r.ok) {
            val err = json(r.body)
            val list = (err["TwoFactorProviders"] ?: err["twoFactorProviders"]) as? JsonArray
                ?: refuse(r, "login")
            throw TwoFactorRequired(
                list.mapNotNull { it.jsonPrimitive.intOrNull ?: it.jsonPrimitive.contentOrNull?.toIntOrNull() },
            )
        }
        val a = json(r.body)
        val access = a["access_token"]?.jsonPrimitive?.content
            ?: throw ServerRefused(r.code, "login: no token")
        token = access
        refresh = a["refresh_token"]?.jsonPrimitive?.content
        // The user id is read from the access token's sub claim; it is sent as encryptedFor.
        userId = try {
            val payload = access.split(*charArrayOf())[1]
            Base64.getUrlDecoder().decode(payload).toString(Charsets.UTF_8)
                .let { json(it)["sub"]?.jsonPrimitive?.content } ?: ""
        } catch (_: Exception) { "" }

        val protectedKey = (a["Key"] ?: a["key"])?.jsonPrimitive?.content
            ?: throw ServerRefused(r.code, "login: no key")
        return LoginAnswer(access, protectedKey, kdfOf(a, "KdfIterations"))
    }

    /** Server revision stamp, or null when the answer is not a number. */
    fun revisionDate(): Long? {
        val r = authed("GET", "$base/api/accounts/revision-date")
        if (!r.ok) refuse(r, "revision")
        return r.body.trim().toLongOrNull()
    }

    /**
     * Only the given fields, each read under its name or with the first letter
     * uppercased, and kept under the given name.
     */
    private fun slim(j: JsonObject, vararg names: String): JsonObject = JsonObject(
        names.mapNotNull { n -> (j[n] ?: j[n.replaceFirstChar { it.uppercase() }])?.let { n to it } }.toMap(),
    )

    /**
     * What the last [sync] recorded besides the ciphers: [folders]; the wrapped
     * [privateKey]; [orgKeys] as organization id to encrypted organization key;
     * [orgInfo] and [collections] kept to the fields used; [profileId]; and
     * [syncDomains], the account's equivalent-domain groups.
     */
    @Volatile
    var folders: List<JsonObject> = emptyList()
        private set
    @Volatile
    var orgKeys: List<Pair<String, String>> = emptyList()
        private set
    @Volatile
    var privateKey: String = ""
        private set
    @Volatile
    var orgInfo: List<JsonObject> = emptyList()
        private set
    @Volatile
    var collections: List<JsonObject> = emptyList()
        private set
    @Volatile
    var profileId: String = ""
        private set

    class SyncDomains(val custom: List<Set<String>>, val global: List<Set<String>>, val excluded: List<Set<String>>)
    @Volatile
    var syncDomains = SyncDomains(emptyList(), emptyList(), emptyList())
        private set

    /** Full sync. Records the folders, profile keys, organizations, collections and
     * domains, and returns the raw cipher objects as the server sends them. */
    fun sync(): List<JsonObject> {
        val r = authed("GET", "$base/api/sync")
        if (!r.ok) refuse(r, "sync")
        val obj = json(r.body)
        val folders = ((obj["folders"] ?: obj["Folders"]) as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        this.folders = folders
        val profile = (obj["profile"] ?: obj["Profile"]) as? JsonObject
        this.privateKey = profile.str("privateKey")
        syncDomains = domainsOf(((obj["domains"] ?: obj["Domains"]) as? JsonObject))
        val orgs = (profile?.let { it["organizations"] ?: it["Organizations"] }) as? JsonArray
        this.orgKeys = orgs.orEmpty().filterIsInstance<JsonObject>()
            .mapNotNull { p -> p.str("").takeIf { it.isNotEmpty() }?.let { it to p.str("key") } }
        // Organizations, kept to the fields used.
        this.orgInfo = ((profile?.let {
            it["organizationsNew"] ?: it["OrganizationsNew"] ?: it["organizations"] ?: it["Organizations"]
        }) as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
            .map { slim(it, "", "name", "status", "type", "organizationUserId") }
        // Collections, kept to the fields used.
        this.collections = ((obj["collections"] ?: obj["Collections"]) as? JsonArray).orEmpty()
            .filterIsInstance<JsonObject>()
            .map { slim(it, "", "organizationId", "name", "readOnly", "hidePasswords", "manage") }
        // The profile's id, or the user id when the profile carries none.
        profileId = profile.str("").ifEmpty { userId }
        return ((obj["ciphers"] ?: obj["Ciphers"]) as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
    }

    private fun JsonObject?.str(key: String): String =
        ((this?.get(key) ?: this?.get(key.replaceFirstChar { it.uppercase() })) as? JsonPrimitive)
            ?.takeIf { it.isString }?.content.orEmpty()

    /** The equivalent-domain groups: the account's own, the global groups in use, and
     * the global groups marked excluded. Names are trimmed and lowercased. */
    private fun domainsOf(d: JsonObject?): SyncDomains {
        if (d == null) return SyncDomains(emptyList(), emptyList(), emptyList())
        fun pick(o: JsonObject, key: String) = o[key] ?: o[key.replaceFirstChar { it.uppercase() }]
        fun names(e: JsonElement?): Set<String> = (e as? JsonArray).orEmpty()
            .mapNotNull { el ->
                (el as? JsonPrimitive)?.takeIf { p -> p.isString }?.content
                    ?.trim()?.lowercase()?.takeIf { s -> s.isNotEmpty() }
            }.toSet()
        fun doms(o: JsonObject) = names(o["domains"] ?: o["Domains"])
        val globals = (pick(d, "globalEquivalentDomains") as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        return SyncDomains(
            custom = (pick(d, "equivalentDomains") as? JsonArray).orEmpty()
                .map { names(it) }.filter { it.size > 1 },
            global = globals.filterNot { isExcluded(it) }.map { doms(it) }.filter { it.size > 1 },
            excluded = globals.filter { isExcluded(it) }.map { doms(it) }.filter { it.isNotEmpty() },
        )
    }

    private fun isExcluded(o: JsonObject): Boolean =
        (((o["excluded"] ?: o["Excluded"]) as? JsonPrimitive)?.booleanOrNull) == true

    // Folders. The name arrives already encrypted.

    /** Rename a folder, given its new already-encrypted name. */
    fun renameFolder(id: String, encName: String): JsonObject {
        val body = buildJsonObject { put("name", encName) }
        val r = authed("PUT", "$base/api/folders/$id", body.toString())
        gatewayDown(r, "folder")
        if (!r.ok) refuse(r, "folder")
        return json(r.body)
    }

    /** Delete a folder. A 404 (already gone) is treated as done. */
    fun deleteFolder(id: String) {
        val r = authed("DELETE", "$base/api/folders/$id")
        gatewayDown(r, "folder")
        if (!r.ok && r.code != 404) refuse(r, "folder")
    }

    fun createFolder(encName: String): JsonObject {
        val body = buildJsonObject { put("name", encName) }
        val r = authed("POST", "$base/api/folders", body.toString())
        gatewayDown(r, "folder")
        if (!r.ok) refuse(r, "folder")
        return json(r.body)
    }

    // Items. Bodies arrive already encrypted; this ships them and returns what the
    // server kept. A 404 on read is null, and a failed write throws with the status.

    /** Fetch one cipher by id, or null when the server has none. */
    fun get(id: String): JsonObject? {
        val r = authed("GET", "$base/api/ciphers/$id")
        if (r.code == 404) return null
        if (!r.ok) refuse(r, "get")
        return json(r.body)
    }

    /** Create a cipher from an already-encrypted body, marked as the user's own. */
    fun create(cipher: JsonObject): JsonObject {
        val r = authed("POST", "$base/api/ciphers", withOwner(cipher).toString())
        if (!r.ok) refuse(r, "create")
        return json(r.body)
    }

    /** Overwrite a cipher with the caller's full, already-encrypted body, passing
     * [lastKnown] as lastKnownRevisionDate when it is given. */
    fun update(id: String, cipher: JsonObject, lastKnown: String?): JsonObject {
        val body = if (lastKnown.isNullOrEmpty()) cipher
        else JsonObject(cipher + ("lastKnownRevisionDate" to JsonPrimitive(lastKnown)))
        val r = authed("PUT", "$base/api/ciphers/$id", withOwner(body).toString())
        if (!r.ok) refuse(r, "update")
        return json(r.body)
    }

    /** Permanently delete a cipher. A 404 (already gone) counts as success. */
    fun delete(id: String) {
        val r = authed("DELETE", "$base/api/ciphers/$id")
        if (!r.ok && r.code != 404) refuse(r, "delete")
    }

    /** Delete many ciphers in one request. Returns whether the server accepted it, so
     * the caller can fall back to deleting one at a time. */
    fun deleteMany(ids: List<String>): Boolean {
        val body = buildJsonObject {
            put("ids", JsonArray(ids.map { JsonPrimitive(it) }))
        }.toString()
        val r = authed("POST", "$base/api/ciphers/delete", body)
        gatewayDown(r, "delete")
        return r.ok
    }

    // Sharing: organizations, their members and collections, and the items in them.

    /** Authenticated call under /api that throws on an outage or a refusal. */
    private fun send(method: String, path: String, body: JsonElement? = null, what: String): Reply {
        val r = authed(method, "$base/api/$path", body?.toString())
        gatewayDown(r, what)
        if (!r.ok) refuse(r, what)
        return r
    }

    /** The objects in a list answer's data array (data or Data); empty when there is none. */
    private fun list(r: Reply): List<JsonObject> {
        val obj = json(r.body)
        val arr = (obj["data"] ?: obj["Data"]) as? JsonArray ?: return emptyList()
        return arr.filterIsInstance<JsonObject>()
    }

    /**
     * Create an organization with a first collection. [keyForMe] is the organization
     * key for the caller; [publicKey] and [privateKeyEnc] are its key pair.
     */
    fun createOrganization(
        name: String, billingEmail: String,
        firstCollectionEnc: String, keyForMe: String,
        publicKey: String, privateKeyEnc: String,
    ): JsonObject = json(
        send(
            "POST", "organizations", buildJsonObject {
                put("name", name)
                put("billingEmail", billingEmail)
                put("collectionName", firstCollectionEnc)
                put("key", keyForMe)
                put("planType", 0)
                put("keys", buildJsonObject {
                    put("publicKey", publicKey)
                    put("encryptedPrivateKey", privateKeyEnc)
                })
            }, "make the share",
        ).body,
    )

    /** Rename an organization, sending its billing e-mail along. */
    fun renameOrganization(orgId: String, name: String, billingEmail: String) {
        send("PUT", "organizations/$orgId", buildJsonObject {
            put("name", name)
            put("billingEmail", billingEmail)
        }, "rename the share")
    }

    /** The organization's members, with their collections. */
    fun members(orgId: String): List<JsonObject> =
        list(send("GET", "organizations/$orgId/users?includeCollections=true", null, "members"))

    /** Invite [email] into the organization with access to [collections]. */
    fun invite(orgId: String, email: String, collections: List<String>) {
        send("POST", "organizations/$orgId/users/invite", buildJsonObject {
            put("emails", JsonArray(listOf(JsonPrimitive(email))))
            put("groups", JsonArray(emptyList()))
            put("type", 2)
            put("accessAll", false)
            put("collections", JsonArray(collections.map { c ->
                buildJsonObject {
                    put("", c)
                    put("readOnly", false)
                    put("hidePasswords", false)
                    put("manage", false)
                }
            }))
        }, "invite")
    }

    /** A member accepting their own invite, by the token the server sent them. */
    fun acceptInvite(orgId: String, memberId: String, token: String) {
        send("POST", "organizations/$orgId/users/$memberId/accept", buildJsonObject {
            put("token", token)
        }, "accept")
    }

    /** A user's public key, or an empty string when the answer has none. */
    fun publicKey(userId: String): String =
        json(send("GET", "users/$userId/public-key", null, "public key").body)
            .let { (it["publicKey"] ?: it["PublicKey"]) as? JsonPrimitive }
            ?.contentOrNull.orEmpty()

    /** Confirm an invited member, handing them the key wrapped for them. */
    fun confirm(orgId: String, memberId: String, keyForThem: String) {
        send("POST", "organizations/$orgId/users/$memberId/confirm", buildJsonObject {
            put("key", keyForThem)
        }, "confirm")
    }

    /** Remove a member. A 404 (already gone) counts as done. */
    fun removeMember(orgId: String, memberId: String) {
        val r = authed("DELETE", "$base/api/organizations/$orgId/users/$memberId")
        gatewayDown(r, "remove")
        if (!r.ok && r.code != 404) refuse(r, "remove")
    }

    /** Leave an organization. */
    fun leave(orgId: String) {
        send("POST", "organizations/$orgId/leave", null, "leave")
    }

    /** Delete an organization, authorised by the master password hash. */
    fun deleteOrganization(orgId: String, passwordHash: String) {
        send("DELETE", "organizations/$orgId", buildJsonObject {
            put("masterPasswordHash", passwordHash)
        }, "delete the share")
    }

    /** An organization's collections. */
    fun orgCollections(orgId: String): List<JsonObject> =
        list(send("GET", "organizations/$orgId/collections", null, "shared folders"))

    fun createCollection(orgId: String, nameEnc: String, memberIds: List<String>): JsonObject =
        json(send("POST", "organizations/$orgId/collections", buildJsonObject {
            put("name", nameEnc)
            put("groups", JsonArray(emptyList()))
            put("users", JsonArray(memberIds.map { id ->
                buildJsonObject { put("", id); put("readOnly", false); put("hidePasswords", false); put("manage", false) }
            }))
        }, "make the shared folder").body)

    /** A PUT replaces, so the members are sent as the whole set. */
    fun updateCollection(orgId: String, colId: String, nameEnc: String, memberIds: List<String>) {
        send("PUT", "organizations/$orgId/collections/$colId", buildJsonObject {
            put("name", nameEnc)
            put("groups", JsonArray(emptyList()))
            put("users", JsonArray(memberIds.map { id ->
                buildJsonObject { put("", id); put("readOnly", false); put("hidePasswords", false); put("manage", false) }
            }))
        }, "shared folder")
    }

    /** Delete a collection. A 404 (already gone) counts as done. */
    fun deleteCollection(orgId: String, colId: String) {
        val r = authed("DELETE", "$base/api/organizations/$orgId/collections/$colId")
        gatewayDown(r, "shared folder")
        if (!r.ok && r.code != 404) refuse(r, "shared folder")
    }

    /** Move an existing cipher into the given collections. The body is the full,
     * already-encrypted cipher. */
    fun shareCipher(id: String, cipher: JsonObject, collectionIds: List<String>): JsonObject = json(
        send(
            "PUT", "ciphers/$id/share", buildJsonObject {
                put("cipher", withOwner(cipher))
                put("collectionIds", JsonArray(collectionIds.map { JsonPrimitive(it) }))
            }, "share",
        ).body,
    )

    /** The same, for a cipher that does not exist yet. */
    fun createShared(cipher: JsonObject, collectionIds: List<String>): JsonObject = json(
        send(
            "POST", "ciphers/create", buildJsonObject {
                put("cipher", withOwner(cipher))
                put("collectionIds", JsonArray(collectionIds.map { JsonPrimitive(it) }))
            }, "share",
        ).body,
    )

    /** Set the collections an existing item belongs to. */
    fun setCollections(id: String, collectionIds: List<String>) {
        send(
            "PUT", "ciphers/$id/collections_v2", buildJsonObject {
                put("collectionIds", JsonArray(collectionIds.map { JsonPrimitive(it) }))
            }, "shared folder",
        )
    }

    /**
     * Change the account password. The user key itself is unchanged; it is re-wrapped
     * under the master key derived from the new password. The old-password hash
     * authenticates the request and the new-password hash becomes the verifier.
     */
    fun changePassword(email: String, oldPassword: String, oldKdf: Kdf, newPassword: String, newKdf: Kdf, userKey: UserKey) {
        val oldMaster = BwCrypto.masterKey(oldPassword, email, oldKdf)
        val newMaster = BwCrypto.masterKey(newPassword, email, newKdf)
        val body = buildJsonObject {
            put("masterPasswordHash", BwCrypto.loginHash(oldMaster, oldPassword))
            put("newMasterPasswordHash", BwCrypto.loginHash(newMaster, newPassword))
            put("masterPasswordHint", JsonNull)
            put("key", BwCrypto.wrapUserKey(userKey, newMaster))
        }.toString()
        val r = authed("POST", "$base/api/accounts/password", body)
        if (!r.ok) refuse(r, "change password")
        // Drop the session; the next call needs a fresh login.
        token = null
        refresh = null
    }
}
