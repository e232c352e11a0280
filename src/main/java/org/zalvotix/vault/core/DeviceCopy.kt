package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The device's own copy of the vault.
 *
 * Holds the kdf parameters, the [wrappedKey], the encrypted ciphers, the pending [queue] and the
 * profile data cached from the last sync. Stored as JSON by [toJson] and read back by [parse].
 */
class DeviceCopy(
    var kdf: Kdf,
    var wrappedKey: String,
    var ciphers: List<JsonObject>,
    val queue: MutableList<Op> = mutableListOf(),
    /** Cipher ids replaced by a newer queued copy of the same login. */
    val replaced: MutableList<String> = mutableListOf(),
    /** The folder set as of the last sync. */
    var folders: List<JsonObject> = emptyList(),
    /** The vault revision at the last sync. */
    var revision: Long = 0L,
    /** Time of the last sync (0 = never). */
    var syncedAt: Long = 0L,
    /** Per-organization keys, as (organizationId, encryptedOrgKey). */
    var orgKeys: List<Pair<String, String>> = emptyList(),
    /** The account private key, as stored in the profile. */
    var privateKey: String = "",
    /** Organization info objects cached from the last sync. */
    var orgInfo: List<JsonObject> = emptyList(),
    /** Collection objects cached from the last sync. */
    var collections: List<JsonObject> = emptyList(),
    /** The signed-in account's id; "" before a sync. */
    var accountId: String = ""
) {
    /** Cache the profile/org/folder data held by the client. */
    fun takeProfile(cl: BwClient) {
        // Each list is replaced wholesale with the client's current one.
        folders = cl.folders
        orgKeys = cl.orgKeys
        privateKey = cl.privateKey
        orgInfo = cl.orgInfo
        collections = cl.collections
        // An empty profile id keeps the account id already held, so it is not wiped.
        if (cl.profileId.isNotEmpty()) accountId = cl.profileId
    }

    /**
     * Key names here must match the ones parse reads, such as "rev", "sync", "pk", "cols" and
     * "me".
     */
    fun toJson(): String = buildJsonObject {
        // Format marker; parse does not read it.
        put("v", 1)
        put("iterations", kdf.iterations)
        put("kdf", kdf.type)
        put("memory", kdf.memoryMiB)
        put("parallelism", kdf.parallelism)
        put("key", wrappedKey)
        put("ciphers", JsonArray(ciphers))
        put("folders", JsonArray(folders))
        put("rev", revision)
        put("sync", syncedAt)
        put("pk", privateKey)
        put("orgs", JsonArray(orgKeys.map { (id, key) -> buildJsonObject {
            put("id", id)
            put("key", key)
        } }))
        put("queue", JsonArray(queue.map { op -> buildJsonObject {
            put("op", op.op)
            put("id", op.id)
            put("base", op.base)
            put("name", op.name)
            // Omitted when null; parse turns an absent or non-object "cipher" back into null.
            op.cipher?.let { put("cipher", it) }
        } }))
        put("replaced", JsonArray(replaced.map { JsonPrimitive(it) }))
        put("orgInfo", JsonArray(orgInfo))
        put("cols", JsonArray(collections))
        put("me", accountId)
    }.toString()

    companion object {
        // Returns null for any malformed text. Iterations, key, ciphers, queue, replaced and every
        // queued op field are required, so a missing one throws and discards the whole copy; the
        // other fields fall back to defaults.
        fun parse(text: String): DeviceCopy? = try {
            val o = Json.parseToJsonElement(text).jsonObject
            // Only iterations is required; type, memory and parallelism default to 0 when absent.
            val kdf = Kdf(
                type = o["kdf"]?.jsonPrimitive?.int ?: 0,
                iterations = o["iterations"]!!.jsonPrimitive.int,
                memoryMiB = o["memory"]?.jsonPrimitive?.int ?: 0,
                parallelism = o["parallelism"]?.jsonPrimitive?.int ?: 0
            )
            DeviceCopy(
                kdf = kdf,
                wrappedKey = o["key"]!!.jsonPrimitive.content,
                ciphers = o["ciphers"]!!.jsonArray.map { it.jsonObject },
                queue = o["queue"]!!.jsonArray.map { e ->
                    val x = e.jsonObject
                    Op(
                        op = x["op"]!!.jsonPrimitive.content,
                        id = x["id"]!!.jsonPrimitive.content,
                        base = x["base"]!!.jsonPrimitive.content,
                        cipher = x["cipher"] as? JsonObject,
                        name = x["name"]!!.jsonPrimitive.content
                    )
                }.toMutableList(),
                replaced = o["replaced"]!!.jsonArray.map { it.jsonPrimitive.content }.toMutableList(),
                folders = (o["folders"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList(),
                revision = o["rev"]?.jsonPrimitive?.longOrNull ?: 0L,
                syncedAt = o["sync"]?.jsonPrimitive?.longOrNull ?: 0L,
                orgKeys = ((o["orgs"] as? JsonArray) ?: emptyList()).mapNotNull { e ->
                    val x = e as? JsonObject ?: return@mapNotNull null
                    // Org entries without an id are dropped; a missing key becomes "".
                    val id = x["id"]?.jsonPrimitive?.content ?: return@mapNotNull null
                    id to (x["key"]?.jsonPrimitive?.content ?: "")
                },
                privateKey = o["pk"]?.jsonPrimitive?.contentOrNull ?: "",
                orgInfo = ((o["orgInfo"] as? JsonArray) ?: emptyList()).mapNotNull { it as? JsonObject },
                collections = ((o["cols"] as? JsonArray) ?: emptyList()).mapNotNull { it as? JsonObject },
                accountId = o["me"]?.jsonPrimitive?.contentOrNull ?: ""
            )
        } catch (_: Exception) {
            // Catching every exception means a caller cannot tell bad JSON from a missing required
            // field.
            null
        }
    }
}
