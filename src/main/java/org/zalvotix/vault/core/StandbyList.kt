/*
 * Holds a versioned, timestamped set of copy endpoints and converts it to and from one JSON
 * object, so the key names in toJson and parse must stay matched. The JSON key "name" carries
 * backupName both ways. missingFrom compares endpoints only by address, port and fingerprint, so
 * one that differs only in id, name or app counts as already held.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * The standby list: a versioned, timestamped list of copy endpoints,
 * serialised to and parsed from JSON.
 */
data class StandbyList(
    val version: Int,
    val updatedAt: Long,
    val list: List<CopyEndpoint>,
) {

    fun toJson(): String {
        return buildJsonObject {
            put("version", version)
            put("updatedAt", updatedAt)
            // Each endpoint becomes its own object inside the "list" array, and parse reads
            // entries back from that array in order.
            put("list", JsonArray(list.map { endpoint ->
                buildJsonObject {
                    put("id", endpoint.id)
                    put("name", endpoint.backupName)
                    put("address", endpoint.address)
                    put("port", endpoint.port)
                    put("certSha256", endpoint.certSha256)
                    put("app", endpoint.app)
                }
            }))
        }.toString()
    }

    companion object {
        /** The vault item name this list is stored under. */
        const val ITEM_NAME = "LibreVault standby list"

        /**
         * Parse the JSON back to a list. Null on anything not one; entries
         * that fail to parse are skipped.
         */
        fun parse(text: String): StandbyList? {
            return try {
                val body = Json.parseToJsonElement(text).jsonObject
                // A missing or non-array "list", or any entry that is not an object, throws here,
                // outside runCatching, so the whole parse returns null instead of dropping that
                // entry.
                val endpoints = body["list"]!!.jsonArray.mapNotNull { entry ->
                    val fields = entry.jsonObject
                    // A missing address, port or certSha256, or a port that is not an integer,
                    // fails only this entry and mapNotNull drops it. Missing name, id or app take
                    // their defaults.
                    runCatching {
                        CopyEndpoint(
                            address = fields["address"]!!.jsonPrimitive.content,
                            port = fields["port"]!!.jsonPrimitive.int,
                            certSha256 = fields["certSha256"]!!.jsonPrimitive.content,
                            backupName = fields["name"]?.jsonPrimitive?.contentOrNull
                                ?: "LibreBackup",
                            id = fields["id"]?.jsonPrimitive?.contentOrNull ?: "",
                            app = fields["app"]?.jsonPrimitive?.contentOrNull ?: "librevault",
                        )
                    }.getOrNull()
                }
                // Version is required, while updatedAt falls back to 0 when it is absent or not a
                // long.
                StandbyList(
                    version = body["version"]!!.jsonPrimitive.int,
                    updatedAt = body["updatedAt"]?.jsonPrimitive?.longOrNull ?: 0L,
                    list = endpoints,
                )
            } catch (_: Exception) {
                // Malformed JSON, a non-object root and a missing version all end here.
                null
            }
        }

        /**
         * The endpoints in [inVault] that the keyring does not hold, matched
         * by address, port and certificate fingerprint.
         */
        fun missingFrom(
            inVault: List<CopyEndpoint>,
            keyring: List<CopyEndpoint>,
        ): List<CopyEndpoint> = inVault.filter { endpoint ->
            keyring.none { kept ->
                kept.address == endpoint.address &&
                    kept.port == endpoint.port &&
                    kept.certSha256 == endpoint.certSha256
            }
        }
    }
}
