/*
 * Place holds one record, with optional ids, required name, addresses and email, copy endpoints, a
 * cert, a link, a string map and two flags, and converts it to and from a kotlinx JSON object.
 * toJson leaves out null optional fields and false flags. fromJson reads those absent keys back as
 * null, empty or false. Copy endpoints pass through ConnectorFile helpers in both directions.
 */
package org.zalvotix.vault.core

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Place(
    val sid: String?,
    val acct: String?,
    val name: String,
    val addresses: List<String>,
    val email: String,
    val copies: List<CopyEndpoint>,
    val cert: String,
    val link: String?,
    val src: Map<String, String>,
    val owned: Boolean = false,
    val kept: Boolean = false,
) {
    internal fun toJson(): JsonObject = buildJsonObject {
        sid?.let { put("sid", it) }
        acct?.let { put("acct", it) }
        put("name", name)
        put("addresses", JsonArray(addresses.map { JsonPrimitive(it) }))
        put("email", email)
        put("copies", JsonArray(copies.map { ConnectorFile.copyToJson(it) }))
        put("cert", cert)
        link?.let { put("link", it) }
        put("src", buildJsonObject {
            // Sorting gives a fixed key order whatever the map's iteration order, so keys "b" and
            // "a" are always written as "a" then "b".
            for ((k, v) in src.toSortedMap()) put(k, v)
        })
        // Each flag is written only when true, and fromJson reads a missing flag as false.
        if (owned) put("owned", true)
        if (kept) put("kept", true)
    }

    companion object {
        /**
         * A missing name, addresses or email key makes the !! throw a NullPointerException. The
         * other fields fall back to defaults: copies skips any element that is not an object, and
         * cert becomes "". A src value that is not a primitive throws when jsonPrimitive is read.
         */
        internal fun fromJson(o: JsonObject) = Place(
            sid = o["sid"]?.jsonPrimitive?.contentOrNull,
            acct = o["acct"]?.jsonPrimitive?.contentOrNull,
            name = o["name"]!!.jsonPrimitive.content,
            addresses = o["addresses"]!!.jsonArray.map { it.jsonPrimitive.content },
            email = o["email"]!!.jsonPrimitive.content,
            copies = (o["copies"] as? JsonArray)
                ?.mapNotNull { element -> (element as? JsonObject)?.let { ConnectorFile.copyFromJson(it) } } ?: emptyList(),
            cert = o["cert"]?.jsonPrimitive?.contentOrNull ?: "",
            link = o["link"]?.jsonPrimitive?.contentOrNull,
            src = (o["src"] as? JsonObject)?.mapValues { it.value.jsonPrimitive.content }
                ?: emptyMap(),
            owned = o["owned"]?.jsonPrimitive?.booleanOrNull ?: false,
            kept = o["kept"]?.jsonPrimitive?.booleanOrNull ?: false,
        )
    }
}
