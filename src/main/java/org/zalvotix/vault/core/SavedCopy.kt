package org.zalvotix.vault.core

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The saved copy of the server lists.
 *
 * The whole set of servers (name, addresses, and the optional stored password) with
 * their items is written in one password-encrypted text. Import reconstructs every
 * server and its items.
 *
 * Format: one text line, "LVBAK1 base64(salt) base64(iv) base64(ciphertext+tag)".
 * Encryption is AES-GCM under a PBKDF2-derived key from the password; the IV and salt
 * are random.
 */
class SavedCopy(private val iterations: Int = 600_000) {

    /**
     * The iteration count is not stored in the text. A copy written with one count can only be
     * read by a SavedCopy with the same count.
     */
    private fun key(pw: String, salt: ByteArray): SecretKeySpec =
        SecretKeySpec(BwCrypto.pbkdf2(pw.toByteArray(Charsets.UTF_8), salt, iterations), "AES")

    private fun item(i: VaultItem): JsonObject = buildJsonObject {
        put("id", i.id); put("kind", i.kind.code); put("name", i.name); put("secret", i.secret)
        put("username", i.username); put("uri", i.uri); put("notes", i.notes); put("account", i.account)
        // Optional extras are written only when they are set.
        if (i.totp.isNotEmpty()) put("totp", i.totp)
        if (i.moreUris.isNotEmpty()) put("moreUris", JsonArray(i.moreUris.map { JsonPrimitive(it) }))
        if (i.data.isNotEmpty()) put("data", buildJsonObject { for ((k, v) in i.data) put(k, v) })
        if (i.fields.isNotEmpty()) {
            put("fields", JsonArray(i.fields.map { f ->
                buildJsonObject { put("name", f.name); put("value", f.value); put("type", f.type) }
            }))
        }
        // False and empty values are left out. On read, a missing key gives the same default, so
        // the item round-trips unchanged.
        if (i.favorite) put("favorite", true)
        if (i.folderId.isNotEmpty()) put("folderId", i.folderId)
    }

    private fun item(o: JsonObject): VaultItem = VaultItem(
        o["id"]!!.jsonPrimitive.content, Kind.of(o["kind"]!!.jsonPrimitive.content),
        o["name"]!!.jsonPrimitive.content, o["secret"]!!.jsonPrimitive.content,
        o["username"]!!.jsonPrimitive.content, o["uri"]!!.jsonPrimitive.content,
        o["notes"]!!.jsonPrimitive.content, o["account"]!!.jsonPrimitive.content,
        totp = o["totp"]?.jsonPrimitive?.contentOrNull ?: "",
        moreUris = (o["moreUris"] as? JsonArray)?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
        data = (o["data"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content } ?: emptyMap(),
        fields = (o["fields"] as? JsonArray)?.map { f ->
            val fo = f.jsonObject
            // A field type that is missing or not an integer reads as 0.
            CustomField(fo["name"]!!.jsonPrimitive.content, fo["value"]!!.jsonPrimitive.content,
                fo["type"]?.jsonPrimitive?.intOrNull ?: 0)
        } ?: emptyList(),
        favorite = o["favorite"]?.jsonPrimitive?.booleanOrNull ?: false,
        folderId = o["folderId"]?.jsonPrimitive?.contentOrNull ?: "",
    )

    /** Serialize the saved servers to JSON. */
    fun serversJson(servers: List<SavedServer>): JsonArray = JsonArray(servers.map { s ->
        buildJsonObject {
            put("name", s.name); put("addresses", JsonArray(s.addresses.map { JsonPrimitive(it) }))
            put("email", s.email)
            // A null password writes no key, and reading a missing key gives null again.
            s.password?.let { put("password", it) }
            put("items", JsonArray(s.items.map { item(it) }))
            // Folders are written only when present.
            if (s.folders.isNotEmpty()) put("folders", JsonArray(s.folders.map { (id, name) ->
                buildJsonObject { put("id", id); put("name", name) }
            }))
        }
    })

    fun serversFrom(a: JsonArray): List<SavedServer> = a.map { el ->
        val o = el.jsonObject
        SavedServer(
            name = o["name"]!!.jsonPrimitive.content,
            addresses = o["addresses"]!!.jsonArray.map { it.jsonPrimitive.content },
            email = o["email"]!!.jsonPrimitive.content,
            password = o["password"]?.jsonPrimitive?.contentOrNull,
            items = o["items"]!!.jsonArray.map { item(it.jsonObject) },
            // Folders may be absent; then the map is empty. Entries without id or name are skipped.
            folders = (o["folders"] as? JsonArray)?.mapNotNull { fe ->
                val fo = fe as? JsonObject ?: return@mapNotNull null
                val id = fo["id"]?.jsonPrimitive?.contentOrNull
                val n = fo["name"]?.jsonPrimitive?.contentOrNull
                // With duplicate ids, toMap keeps the last name.
                if (id == null || n == null) null else id to n
            }?.toMap() ?: emptyMap(),
        )
    }

    /** Encrypt the saved servers into the LVBAK1 text form. */
    fun write(servers: List<SavedServer>, password: String): String {
        val plain = buildJsonObject { put("v", 1); put("servers", serversJson(servers)) }.toString()
        // A fresh 16-byte salt and 12-byte IV on each call make two writes of the same data
        // differ. A GCM IV must never repeat under one key.
        val salt = BwCrypto.random(16)
        val iv = BwCrypto.random(12)
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        // doFinal appends the 16-byte tag to the ciphertext, which is why the third field holds
        // ciphertext plus tag.
        c.init(Cipher.ENCRYPT_MODE, key(password, salt), GCMParameterSpec(128, iv))
        return "LVBAK1 " + BwCrypto.b64(salt) + " " + BwCrypto.b64(iv) + " " +
            BwCrypto.b64(c.doFinal(plain.toByteArray(Charsets.UTF_8)))
    }

    /** Decrypt an LVBAK1 text into the saved servers, or null on the wrong password or a bad text. */
    fun read(text: String, password: String): List<SavedServer>? = try {
        // Split on single spaces only. Doubled spaces leave empty parts, the count is no longer 4,
        // and the text is rejected.
        val parts = text.trim().split(' ')
        if (parts.size != 4 || parts[0] != "LVBAK1") null
        else {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(password, BwCrypto.unb64(parts[1])),
                GCMParameterSpec(128, BwCrypto.unb64(parts[2])))
            // GCM checks the 128-bit tag here. A wrong password, a changed salt or IV, or altered
            // ciphertext throws, and the catch turns that into null.
            val plain = String(c.doFinal(BwCrypto.unb64(parts[3])), Charsets.UTF_8)
            // A missing "servers" key or a missing required field throws a NullPointerException,
            // which also ends as null.
            serversFrom(Json.parseToJsonElement(plain).jsonObject["servers"]!!.jsonArray)
        }
    } catch (_: Exception) { null }

    /** A human-readable plain-text copy of the server passwords. */
    fun sheet(servers: List<SavedServer>): String = buildString {
        appendLine("LibreVault: server passwords")
        appendLine("Keep this page somewhere safe. Anyone who has it can open these vaults.")
        appendLine()
        for (s in servers) {
            appendLine(s.name)
            appendLine("  Address:  " + s.addresses.joinToString(", "))
            appendLine("  Password: " + (s.password ?: "(not stored: you type it)"))
            appendLine()
        }
    }

    /**
     * A printable HTML version of the server passwords. HTML-escaped so a name or
     * address cannot alter the page.
     */
    fun sheetHtml(servers: List<SavedServer>): String = buildString {
        append("<!DOCTYPE html><html><head><meta charset=\"utf-8\">")
        append("<title>LibreVault: server passwords</title></head><body style=\"font-family:sans-serif\">")
        append("<h1>LibreVault: server passwords</h1>")
        append("<p>Keep this page somewhere safe. Anyone who has it can open these vaults.</p>")
        for (s in servers) {
            append("<h2>").append(esc(s.name)).append("</h2>")
            append("<p>Address: ").append(esc(s.addresses.joinToString(", "))).append("<br>")
            append("Password: <code>").append(esc(s.password ?: "(not stored: you type it)")).append("</code></p>")
        }
        append("</body></html>")
    }

    /**
     * "&" is replaced first, so the "&" of the entities added after it is not escaped a second
     * time.
     */
    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    companion object {
        /**
         * Merges imported items into a vault: drops incoming items that duplicate an
         * existing or already added item (same non-empty id, or identical content) and
         * appends the rest with cleared ids.
         */
        fun merge(existing: List<VaultItem>, incoming: List<VaultItem>): MergeResult {
            val added = ArrayList<VaultItem>()
            var skipped = 0
            val seen = existing.toMutableList()
            for (item in incoming) {
                // An empty id never counts as a match. Such items are caught only when their
                // content is the same.
                val dup = seen.any { (it.id == item.id && item.id.isNotEmpty()) || it.sameContent(item) }
                if (dup) { skipped++; continue }
                // Cleared id: the item is new here.
                val fresh = item.copy(id = "")
                added.add(fresh)
                // Keeps the incoming item with its id, not the cleared copy, so a later incoming
                // item with the same id is still caught as a duplicate. The cleared copy has an
                // empty id and would never match on id.
                seen.add(item)
            }
            return MergeResult(added, skipped)
        }
    }
}
