package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Converts between [VaultItem] and Bitwarden's cipher JSON, encrypting the
 * values on the way out and decrypting them on the way in.
 */
object CipherJson {

    /** How many password history entries a changed login keeps. */
    private const val HISTORY_KEEP = 5

    /** The type-specific sub-objects a cipher can carry. */
    private val SUBS = listOf("login", "card", "identity", "sshKey", "secureNote")

    /**
     * An empty value goes out as JSON null, and dec turns null back into "", so empty values
     * survive a round trip.
     */
    private fun enc(text: String, key: UserKey): JsonElement =
        if (text.isEmpty()) JsonNull else JsonPrimitive(BwCrypto.encrypt(text, key))

    /**
     * A missing, null or non-string element reads as "", and so does text that decrypts to null.
     */
    private fun dec(element: JsonElement?, key: UserKey): String {
        val text = (element as? JsonPrimitive)?.takeIf { it.isString }?.content
            ?: return ""
        return BwCrypto.decryptText(text, key) ?: ""
    }

    /** A field object with its name and value encrypted. */
    private fun field(name: String, value: String, key: UserKey, type: Int = 0) = buildJsonObject {
        put("name", enc(name, key))
        put("value", enc(value, key))
        put("type", type)
    }

    /**
     * The key to decrypt a cipher's fields with.
     *
     * A cipher encrypted under a per-item key carries it in `key`, wrapped with
     * [owner]. Without one the fields are under [owner] itself.
     */
    private fun keyFor(o: JsonObject, owner: UserKey): UserKey {
        val wrapped = (o["key"] ?: o["Key"]) as? JsonPrimitive
        val text = wrapped?.takeIf { it.isString }?.content
        // Null or empty gives back [owner] itself, not a copy; fromJson compares by identity
        // against it.
        if (text.isNullOrEmpty()) return owner
        return UserKey(BwCrypto.decrypt(text, owner))
    }

    /**
     * The item's `lv-` system fields as encrypted field objects. A server item
     * leaves out the ones in [SysField.MODELLED].
     */
    private fun sysFields(i: VaultItem, key: UserKey): List<JsonObject> =
        i.sys
            .filterKeys { it.startsWith("lv-") }
            .filterKeys { !i.kind.isServerItem || it !in SysField.MODELLED }
            .map { (name, value) -> field(name, value, key) }

    /**
     * The cipher JSON for an item. Without an item key the fields are encrypted
     * under [userKey]; otherwise under the unwrapped item key, and the wrapped
     * key goes out as `key`.
     */
    fun toJson(i: VaultItem, userKey: UserKey): JsonObject {
        // With no item key the cipher carries no `key`, and fromJson then decrypts with the user
        // or organisation key.
        if (i.itemKey.isEmpty()) return build(i, userKey)

        val key = UserKey(BwCrypto.decrypt(i.itemKey, userKey))
        // The wrapped key goes out exactly as received, so the item stays under the same item key.
        return JsonObject(build(i, key) + ("key" to JsonPrimitive(i.itemKey)))
    }

    private fun JsonObject.mergeLookup(name: String): JsonElement? =
        this[name] ?: this[name.replaceFirstChar { it.uppercase() }]

    /**
     * [original] with the values the model holds rebuilt from [i]; everything
     * else in it is carried over.
     */
    fun merge(i: VaultItem, userKey: UserKey, original: JsonObject, now: String): JsonObject {
        // The key comes from the server's copy rather than from i.itemKey, so the rebuilt values
        // are encrypted under whatever key that copy's `key` wraps.
        val key = keyFor(original, userKey)
        val raw = build(i, key)

        // A changed type replaces the carried sub-objects instead of merging into them.
        val type = (raw["type"] as JsonPrimitive).int
        // A missing or non-integer type in the original counts as a change.
        val kindChanged = (original.mergeLookup("type") as? JsonPrimitive)?.intOrNull != type

        // The rebuilt keys are removed in their capitalised spelling too, so an
        // old one does not survive next to ours.
        val result = original.toMutableMap()
        val rebuilt = listOf("type", "name", "notes", "fields", "favorite", "folderId", "passwordHistory")
        for (name in rebuilt) result.remove(name.replaceFirstChar { it.uppercase() })
        // passwordHistory is left out here, so the carried lowercase history stays unless a
        // password change rewrites it below.
        for (name in listOf("type", "name", "notes", "fields", "favorite", "folderId")) raw[name]?.let { result[name] = it }

        // Capitalised sub-objects never stay in the result. keptObj still reads them from
        // [original] below.
        for (name in SUBS) result.remove(name.replaceFirstChar { it.uppercase() })

        for (name in SUBS) {
            val builtObj = raw[name] as? JsonObject
            val keptObj = (original[name] ?: original[name.replaceFirstChar { it.uppercase() }]) as? JsonObject
            // A sub-object that does not belong to this kind is kept while the type is unchanged.
            if (builtObj == null) {
                // Not this kind's sub-object: it goes only when the type changed.
                if (kindChanged) result.remove(name)
                continue
            }
            if (kindChanged || keptObj == null) {
                result[name] = builtObj
                continue
            }
            val map = keptObj.toMutableMap()
            // Built values overwrite carried ones, while keys the model does not hold stay as the
            // server sent them. The uris list is rebuilt separately below.
            builtObj.forEach { (k, v) -> if (k != "uris") map[k] = v }
            if (name == "login") {
                // Sites already on the item keep their carried entry; new ones get a fresh one.
                val kept = ((keptObj["uris"] ?: keptObj["Uris"]) as? JsonArray).orEmpty()
                    .filterIsInstance<JsonObject>()
                    .associateBy { runCatching { dec(it["uri"] ?: it["Uri"], key) }.getOrDefault("\u0000") }
                val uris = i.sites.map { site ->
                    kept[site] ?: buildJsonObject { put("uri", enc(site, key)); put("match", JsonNull) }
                }
                map["uris"] = JsonArray(uris)
                for (retired in listOf("Uris", "Username", "Password", "Totp")) map.remove(retired)

                // A changed password moves the old one to the history, stamped [now].
                val current = runCatching { dec(keptObj["password"] ?: keptObj["Password"], key) }.getOrNull()
                // No history entry is written when there was no earlier password, when it could
                // not be decrypted (null), or when it is unchanged.
                if (!current.isNullOrEmpty() && current != i.secret) {
                    val history = (original.mergeLookup("passwordHistory") as? JsonArray).orEmpty()
                    // The new entry goes last, and takeLast keeps the newest five. For example, 5
                    // carried entries plus 1 new one makes 6, and the first is dropped.
                    result["passwordHistory"] = JsonArray((history + buildJsonObject {
                        put("password", enc(current, key))
                        // The date is stored as given, without encryption.
                        put("lastUsedDate", now)
                    }).takeLast(HISTORY_KEEP))
                    result.remove("PasswordHistory")
                    map["passwordRevisionDate"] = JsonPrimitive(now)
                }
            }

            result[name] = JsonObject(map)
        }

        // Keys not rebuilt here, such as id, revisionDate, organizationId and key, come over from
        // [original] untouched.
        return JsonObject(result)
    }

    /** The item's cipher JSON with every value encrypted under [k]. */
    private fun build(i: VaultItem, k: UserKey): JsonObject = buildJsonObject {
        // Custom fields with an empty name are dropped.
        val customFields = i.fields
            .filter { it.name.isNotEmpty() }
            .map { field(it.name, it.value, k, it.type) }
        when (i.kind) {
            Kind.LOGIN -> {
                put("type", 1)
                put("name", enc(i.name, k))
                put("notes", enc(i.notes, k))
                putJsonObject("login") {
                    put("username", enc(i.username, k))
                    put("password", enc(i.secret, k))
                    put("totp", enc(i.totp, k))
                    put("uris", JsonArray(i.sites.map { site ->
                        buildJsonObject {
                            put("uri", enc(site, k))
                            put("match", JsonNull)
                        }
                    }))
                }
                put("fields", JsonArray(sysFields(i, k) + customFields))
            }

            Kind.CARD, Kind.IDENTITY -> {
                put("type", i.kind.cipherType)
                put("name", enc(i.name, k))
                put("notes", enc(i.notes, k))
                putJsonObject(if (i.kind == Kind.CARD) "card" else "identity") {
                    for (name in ItemFields.of(i.kind)) put(name, enc(i.d(name), k))
                }
                put("fields", JsonArray(sysFields(i, k) + customFields))
            }

            Kind.SSH_KEY -> {
                put("type", 5)
                put("name", enc(i.name, k))
                put("notes", enc(i.notes, k))
                putJsonObject("sshKey") {
                    put("privateKey", enc(i.secret, k))
                    put("publicKey", enc(i.d("publicKey"), k))
                    put("keyFingerprint", enc(i.d("keyFingerprint"), k))
                }
                put("fields", JsonArray(sysFields(i, k) + customFields))
            }

            else -> {
                // Every other kind goes out as a secure note, with what it holds
                // beyond the notes in `lv-` fields.
                put("type", 2)
                put("name", enc(i.name, k))
                // A note keeps its notes in the wire `notes` and falls back to the secret. A server
                // item puts only the secret there; other kinds put the secret there and fall back
                // to the notes when the secret is empty.
                val notes = if (i.kind == Kind.NOTE) i.notes.ifEmpty { i.secret }
                    else if (i.kind.isServerItem) i.secret else i.secret.ifEmpty { i.notes }
                put("notes", enc(notes, k))
                putJsonObject("secureNote") {
                    put("type", 0)
                }
                val carried = ArrayList<JsonObject>()
                if (i.kind != Kind.NOTE) {
                    // Every non-note kind writes lv-kind. fromJson needs it to tell these apart
                    // from plain notes.
                    carried += field("lv-kind", i.kind.code, k)
                    if (i.account.isNotEmpty()) carried += field("lv-account", i.account, k)
                    if (i.uri.isNotEmpty()) carried += field("lv-uri", i.uri, k)
                    if (i.username.isNotEmpty()) carried += field("lv-user", i.username, k)
                    // Notes get their own field when the secret took the wire `notes` or the item
                    // is a server item.
                    if ((i.secret.isNotEmpty() || i.kind.isServerItem) && i.notes.isNotEmpty()) carried += field("lv-notes", i.notes, k)
                }
                // System fields come after the carried ones, and fromJson's fieldMap keeps the
                // last value of a repeated name.
                carried += sysFields(i, k)
                put("fields", JsonArray(carried + customFields))
            }
        }
        put("favorite", i.favorite)
        // An empty folder id goes out as null, which fromJson reads back as "".
        if (i.folderId.isEmpty()) put("folderId", JsonNull) else put("folderId", i.folderId)
        put("organizationId", JsonNull)
        put("reprompt", 0)
    }

    /**
     * Decrypts a cipher into a [VaultItem]; null for a deleted cipher or one
     * without an id. An organisation's cipher needs that organisation's key in
     * [orgKeys], else [BadKeyException].
     */
    @Throws(BadKeyException::class)
    fun fromJson(
        o: JsonObject,
        userKey: UserKey,
        orgKeys: Map<String, UserKey> = emptyMap(),
    ): VaultItem? {
        // Every key may arrive lowercase or capitalised.
        if (((o["deletedDate"] ?: o["DeletedDate"]) as? JsonPrimitive)?.contentOrNull != null) return null
        val id = ((o["id"] ?: o["Id"]) as? JsonPrimitive)?.content ?: return null
        val orgId = ((o["organizationId"] ?: o["OrganizationId"]) as? JsonPrimitive)?.contentOrNull.orEmpty()

        // An organisation's cipher unwraps its item key with the organisation key, not the user
        // key.
        val key = when {
            orgId.isEmpty() -> userKey
            else -> orgKeys[orgId] ?: throw BadKeyException("organisation key missing")
        }
        val itemKey = keyFor(o, key)

        // The wrapped item key as received, empty when the cipher has none.
        val itemKeyWire = if (itemKey === key) ""
            else ((o["key"] ?: o["Key"]) as JsonPrimitive).content
        val revisionDate = ((o["revisionDate"] ?: o["RevisionDate"]) as? JsonPrimitive)?.contentOrNull.orEmpty()

        val name = dec(o["name"] ?: o["Name"], itemKey)
        val notes = dec(o["notes"] ?: o["Notes"], itemKey)
        // A missing or non-integer type reads as 2 and falls through to the secure-note branch.
        val type = ((o["type"] ?: o["Type"]) as? JsonPrimitive)?.intOrNull ?: 2
        val favorite = ((o["favorite"] ?: o["Favorite"]) as? JsonPrimitive)?.booleanOrNull ?: false
        val folderId = ((o["folderId"] ?: o["FolderId"]) as? JsonPrimitive)?.contentOrNull.orEmpty()

        val fields = (o["fields"] ?: o["Fields"]) as? JsonArray ?: JsonArray(emptyList())
        // Entries that are not objects are skipped, and a name that cannot be decrypted reads as
        // "".
        val kept = fields.mapNotNull {
            val f = it as? JsonObject ?: return@mapNotNull null
            Triple(dec(f["name"] ?: f["Name"], itemKey),
                dec(f["value"] ?: f["Value"], itemKey),
                ((f["type"] ?: f["Type"]) as? JsonPrimitive)?.intOrNull ?: 0)
        }
        // The `lv-` system fields are not custom fields.
        val customFields = kept
            .filterNot { (name, _) -> name.startsWith("lv-") }
            .map { (name, value, type) -> CustomField(name, value, type) }
        // If a name appears more than once, the last value wins.
        val fieldMap = kept.associate { (name, value) -> name to value }

        return when (type) {
            1 -> {
                val login = o.sub("login")
                // Blank sites are dropped.
                val uris = (login.optional("uris") as? JsonArray).orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let { uri -> dec(uri["uri"] ?: uri["Uri"], itemKey).takeUnless { s -> s.isBlank() } } }
                VaultItem(id = id,
                    kind = Kind.LOGIN,
                    name = name,
                    secret = dec(login.optional("password"), itemKey),
                    username = dec(login.optional("username"), itemKey),
                    uri = uris.firstOrNull().orEmpty(),
                    notes = notes,
                    revision = revisionDate,
                    totp = dec(login.optional("totp"), itemKey),
                    moreUris = uris.drop(1),
                    fields = customFields,
                    favorite = favorite,
                    folderId = folderId,
                    itemKey = itemKeyWire,
                    orgId = orgId,
                    sys = hidden(kept, false))
            }

            3, 4 -> {
                val kind = if (type == 3) Kind.CARD else Kind.IDENTITY
                val item = o.sub(if (type == 3) "card" else "identity")
                val data = ItemFields.of(kind).associateWith { name -> item.secret(itemKey, name) }
                VaultItem(id = id,
                    kind = kind,
                    name = name,
                    notes = notes,
                    revision = revisionDate,
                    data = data.filterValues { it.isNotEmpty() },
                    fields = customFields,
                    favorite = favorite,
                    folderId = folderId,
                    itemKey = itemKeyWire,
                    orgId = orgId,
                    sys = hidden(kept, false))
            }

            5 -> {
                val ssh = o.sub("sshKey")
                VaultItem(id = id,
                    kind = Kind.SSH_KEY,
                    name = name,
                    secret = ssh.secret(itemKey, "privateKey"),
                    notes = notes,
                    revision = revisionDate,
                    data = listOf("publicKey", "keyFingerprint")
                        .associateWith { ssh.secret(itemKey, it) }
                        .filterValues { it.isNotEmpty() },
                    fields = customFields,
                    favorite = favorite,
                    folderId = folderId,
                    itemKey = itemKeyWire,
                    orgId = orgId,
                    sys = hidden(kept, false))
            }

            else -> {
                // A secure note without `lv-kind` is a plain note.
                val kind = if ("lv-kind" in fieldMap) Kind.of(fieldMap["lv-kind"])
                           else Kind.NOTE
                // A server item keeps its secret in the wire `notes` and its
                // notes in `lv-notes`.
                val server = kind.isServerItem
                VaultItem(id = id,
                    kind = kind,
                    name = name,
                    secret = if (server) notes else "",
                    username = fieldMap.getOrDefault("lv-user", ""),
                    uri = fieldMap.getOrDefault("lv-uri", ""),
                    notes = if (server) fieldMap.getOrDefault("lv-notes", "") else notes,
                    account = fieldMap.getOrDefault("lv-account", ""),
                    revision = revisionDate,
                    fields = customFields,
                    favorite = favorite,
                    folderId = folderId,
                    itemKey = itemKeyWire,
                    orgId = orgId,
                    sys = hidden(kept, server))
            }
        }
    }

    /**
     * The `lv-` fields kept as the item's system fields. A server item leaves
     * out the ones in [SysField.MODELLED].
     */
    private fun hidden(list: List<Triple<String, String, Int>>, serverItem: Boolean): Map<String, String> =
        list
            .filter { it.first.startsWith("lv-") && (!serverItem || it.first !in SysField.MODELLED) }
            .associate { it.first to it.second }

    /** The sub-object under its name, lowercase or capitalised. */
    private fun JsonObject.sub(app: String): JsonObject? =
        (this[app] ?: this[app.replaceFirstChar { it.uppercase() }]) as? JsonObject

    /**
     * A null sub-object reads every value as "".
     */
    private fun JsonObject?.secret(key: UserKey, name: String): String =
        dec(this?.let { it[name] ?: it[name.replaceFirstChar { c -> c.uppercase() }] }, key)

    private fun JsonObject?.optional(name: String): JsonElement? =
        this?.let { it[name] ?: it[name.replaceFirstChar { c -> c.uppercase() }] }
}
