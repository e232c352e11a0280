/*
 * Builds an unencrypted Bitwarden-style JSON backup from vault items. json keeps only the folders
 * that some item uses, writes them, then turns each item into a cipher object through entry. In
 * entry, the type number taken from the item's kind picks which nested section gets written. Most
 * text values that are empty are written as JSON null rather than "".
 */
package org.zalvotix.vault.core

import java.util.UUID
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

object BitwardenExport {

    /**
     * Serialize [items] (plus their folders) as an UNENCRYPTED Bitwarden JSON
     * backup, returned as a string.
     *
     * [folders] maps folder id -> name. Only folders that some item refers to
     * are written, and an item whose folder is not among them gets no folderId.
     *
     * Cipher type 5 is written as an SSH key. Server items put their secret
     * before their notes in `notes`.
     */
    fun json(
        items: List<VaultItem>,
        folders: Map<String, String> = emptyMap(),
    ): String {
        // A folder id survives only if at least one item's folderId equals it. For example,
        // folders {a, b} with items only in a yields just a.
        val presentFolders = folders.filter { (id, _) -> items.any { it.folderId == id } }

        return buildJsonObject {
            put("encrypted", false)
            putJsonArray("folders") {
                presentFolders.forEach { (id, name) ->
                    addJsonObject {
                        put("id", id)
                        put("name", name)
                    }
                }
            }
            putJsonArray("items") {
                // An item that points at a folder outside presentFolders gets a null folderId.
                // This way every folderId in the output names a folder listed above.
                items.forEach { item ->
                    add(entry(item, item.folderId?.takeIf { it in presentFolders }))
                }
            }
        }.toString()
    }

    private fun entry(item: VaultItem, folder: String?): JsonObject = buildJsonObject {
        // This number drives the when below: 1 is login, 3 card, 4 identity and 5 SSH key.
        // Anything else, including 2, becomes a secure note.
        val type = item.kind.cipherType
        // Blank and local-only ids are replaced by a fresh UUID.
        put(
            "id",
            item.id.takeUnless { it.isBlank() || it.startsWith("local-") }
                ?: UUID.randomUUID().toString(),
        )
        put("organizationId", JsonNull)
        put("folderId", folder?.let { JsonPrimitive(it) } ?: JsonNull)
        put("type", type)
        put("reprompt", 0)
        put("name", item.name)
        // For server items, secret "s" and notes "n" become "s\n\nn". If only one of them is
        // non-empty it stands alone, and if both are empty notes is null.
        put(
            "notes",
            if (item.kind.isServerItem)
                listOf(item.secret, item.notes)
                    .filter { it.isNotEmpty() }
                    .joinToString("\n\n")
                    .ifEmpty { null }
            else
                item.notes.ifEmpty { null },
        )
        put("favorite", item.favorite)
        // When the item has no fields, fields is left out entirely rather than written as an empty
        // array.
        if (item.fields.isNotEmpty()) {
            putJsonArray("fields") {
                item.fields.forEach { f ->
                    addJsonObject {
                        put("name", f.name)
                        put("value", f.value)
                        put("type", f.type)
                    }
                }
            }
        }

        when (type) {
            1 -> putJsonObject("login") {
                put("username", item.username.ifEmpty { null })
                put("password", item.secret.ifEmpty { null })
                put("totp", item.totp.ifEmpty { null })
                // uris is always written, empty when the item has no sites, and each entry gets a
                // null match.
                putJsonArray("uris") {
                    item.sites.forEach { site ->
                        addJsonObject {
                            put("match", JsonNull)
                            put("uri", site)
                        }
                    }
                }
            }
            3 -> putJsonObject("card") {
                ItemFields.CARD.forEach { k -> put(k, item.d(k).ifEmpty { null }) }
            }
            4 -> putJsonObject("identity") {
                ItemFields.IDENTITY.forEach { k -> put(k, item.d(k).ifEmpty { null }) }
            }
            // Unlike the sections above, these values are not passed through ifEmpty, so an empty
            // string stays "".
            5 -> putJsonObject("sshKey") {
                put("privateKey", item.secret)
                put("publicKey", item.d("publicKey"))
                put("keyFingerprint", item.d("keyFingerprint"))
            }
            else -> putJsonObject("secureNote") { put("type", 0) }
        }
    }
}
