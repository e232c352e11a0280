/*
 * Turns the text of a Bitwarden JSON export into an ImportResult of vault items, skipped titles
 * and per-item folder names. When the root is marked encrypted, a key is derived from the password
 * and the salt text, stretched, and used to decrypt the `data` member, whose inner JSON supplies
 * items and folders; otherwise these come straight from the root. Folders are first collapsed into
 * an id-to-name map. Each item is then matched on its numeric type to a VaultItem kind, and
 * parseSub pulls the named string members for cards, identities and SSH keys. The itemFolders list
 * grows in step with importedItems, so the two stay index-aligned.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Import of a native Bitwarden export — both variants:
 *
 *   • unencrypted export (`items` present, plain JSON)
 *   • password-protected export (`encrypted: true`) — decrypted with the
 *     export password via PBKDF2 over the kdfIterations, the salt taken as
 *     UTF-8 text, then stretched with [BwCrypto.stretch].
 *
 * Covers Bitwarden item types 1–5 (Login, Note, Card, Identity, SSH key).
 */
object BitwardenImport {

    /**
     * Parse a Bitwarden JSON export. Returns null when [text] is not a
     * Bitwarden export at all, or an encrypted one without a password or
     * whose decryption fails.
     */
    fun parse(text: String, password: String? = null): ImportResult? {
        // Invalid JSON and a root that is not an object both throw, and both end as null, so any
        // non-export text is turned away without an error.
        val root = try {
            Json.parseToJsonElement(text).jsonObject
        } catch (_: Exception) {
            return null
        }
        val items: JsonArray
        val folders: JsonArray
        // A missing or non-true `encrypted` member sends the export down the plain branch.
        if (root["encrypted"]?.jsonPrimitive?.booleanOrNull == true) {
            if (password == null) return null
            val encData = root["data"]?.jsonPrimitive?.contentOrNull ?: return null
            // A missing or non-integer `kdfIterations` falls back to 600,000 rounds.
            val iterations = root["kdfIterations"]?.jsonPrimitive?.intOrNull ?: 600_000
            val salt = root["salt"]?.jsonPrimitive?.contentOrNull ?: return null
            // Bitwarden derives with the salt as its literal UTF-8 text.
            val derived = BwCrypto.pbkdf2(
                password.toByteArray(Charsets.UTF_8),
                salt.toByteArray(Charsets.UTF_8),
                iterations,
            )
            // decryptText is given the stretched key, not the direct PBKDF2 output.
            val key = BwCrypto.stretch(derived)
            val inner = try {
                Json.parseToJsonElement(
                    BwCrypto.decryptText(encData, key),
                ).jsonObject
            } catch (_: Exception) {
                // A wrong password shows up here as an exception, so it returns the same null as
                // text that is not an export at all.
                return null // decryption or parsing failed
            }
            // A decrypted payload without an `items` array is rejected, while missing folders only
            // mean that no item gets a folder name.
            items = inner["items"] as? JsonArray ?: return null
            folders = inner["folders"] as? JsonArray ?: JsonArray(emptyList())
        } else {
            // The plain branch is entered only when an `items` key exists; if that member is not
            // an array, the import goes on with an empty list and returns an empty result instead
            // of null.
            if (root["items"] == null) return null
            items = root["items"] as? JsonArray ?: JsonArray(emptyList())
            folders = root["folders"] as? JsonArray ?: JsonArray(emptyList())
        }

        // Folders without an id or with a blank name are dropped and names are trimmed; if ids
        // repeat, toMap keeps the last name.
        val folderById = folders.mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val id = o["id"]?.jsonPrimitive?.contentOrNull
            val name = o["name"]?.jsonPrimitive?.contentOrNull
            if (id != null && !name.isNullOrBlank()) id to name.trim() else null
        }.toMap()

        val importedItems = mutableListOf<VaultItem>()
        val skipped = mutableListOf<String>()
        val itemFolders = mutableListOf<String>()
        for (el in items) {
            val o = el as? JsonObject ?: continue
            val title = o["name"]?.jsonPrimitive?.contentOrNull ?: ""
            val notes = o["notes"]?.jsonPrimitive?.contentOrNull ?: ""
            val favorite = o["favorite"]?.jsonPrimitive?.booleanOrNull ?: false
            // The field type defaults to 0, and fields whose name is missing or empty are
            // discarded.
            val customFields = (o["fields"] as? JsonArray ?: JsonArray(emptyList()))
                .mapNotNull { f ->
                    val fo = f as? JsonObject ?: return@mapNotNull null
                    CustomField(
                        fo["name"]?.jsonPrimitive?.contentOrNull ?: "",
                        fo["value"]?.jsonPrimitive?.contentOrNull ?: "",
                        fo["type"]?.jsonPrimitive?.intOrNull ?: 0,
                    )
                }.filter { it.name.isNotEmpty() }
            // Comparing against this size after the `when` shows whether this element produced an
            // item, which keeps the folder list aligned.
            val beforeAdd = importedItems.size
            // A missing folderId, or one that is not in the map, gives the empty folder name.
            val folder = o["folderId"]?.jsonPrimitive?.contentOrNull?.let { folderById[it] } ?: ""

            when (o["type"]?.jsonPrimitive?.intOrNull) {
                1 -> { // Login
                    val login = o["login"] as? JsonObject
                    // Blank URIs are removed before the split, so ["a", "", "b"] gives uri "a" and
                    // moreUris ["b"].
                    val uris = (login?.get("uris") as? JsonArray ?: JsonArray(emptyList()))
                        .mapNotNull { u ->
                            (u as? JsonObject)?.get("uri")?.jsonPrimitive?.contentOrNull
                                ?.takeIf { it.isNotBlank() }
                        }
                    importedItems.add(
                        VaultItem(
                            "",
                            kind = Kind.LOGIN,
                            name = title,
                            username = login?.get("username")?.jsonPrimitive?.contentOrNull ?: "",
                            secret = login?.get("password")?.jsonPrimitive?.contentOrNull ?: "",
                            uri = uris.firstOrNull() ?: "",
                            totp = login?.get("totp")?.jsonPrimitive?.contentOrNull ?: "",
                            moreUris = uris.drop(1),
                            notes = notes, fields = customFields, favorite = favorite,
                        ),
                    )
                }
                2 -> // Secure note
                    importedItems.add(
                        VaultItem(
                            "",
                            kind = Kind.NOTE, name = title, notes = notes,
                            fields = customFields, favorite = favorite,
                        ),
                    )
                3 -> // Card
                    importedItems.add(
                        VaultItem(
                            "",
                            kind = Kind.CARD, name = title, notes = notes,
                            fields = customFields,
                            data = parseSub(o, "card", ItemFields.CARD), favorite = favorite,
                        ),
                    )
                4 -> // Identity
                    importedItems.add(
                        VaultItem(
                            "",
                            kind = Kind.IDENTITY, name = title, notes = notes,
                            fields = customFields,
                            data = parseSub(o, "identity", ItemFields.IDENTITY), favorite = favorite,
                        ),
                    )
                5 -> { // SSH key — the private key becomes the vault item's secret
                    // The private key is taken out of `data` below, so it is kept only as the
                    // secret.
                    val sub = parseSub(o, "sshKey", listOf("privateKey", "publicKey", "keyFingerprint"))
                    importedItems.add(
                        VaultItem(
                            "",
                            kind = Kind.SSH_KEY, name = title,
                            secret = sub["privateKey"] ?: "", notes = notes,
                            fields = customFields,
                            data = sub.filterKeys { it != "privateKey" }, favorite = favorite,
                        ),
                    )
                }
                else -> skipped.add(title.ifEmpty { "(unnamed item)" })
            }
            // Skipped types and non-object elements add no entry, so itemFolders[i] always belongs
            // to importedItems[i].
            if (importedItems.size > beforeAdd) itemFolders.add(folder)
        }
        return ImportResult(importedItems, skipped, itemFolders)
    }

    /** Named non-empty string members of a Bitwarden sub-object (card/identity/sshKey). */
    private fun parseSub(o: JsonObject, key: String, keys: List<String>): Map<String, String> {
        // A missing or non-object sub-object gives an empty map; otherwise only the listed keys
        // with non-empty values remain, so a card holding only `number` gives a one-entry map.
        val sub = o[key] as? JsonObject ?: return emptyMap()
        return keys.associateWith { sub[it]?.jsonPrimitive?.contentOrNull ?: "" }
            .filterValues { it.isNotEmpty() }
    }
}
