package org.zalvotix.vault.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/** An SSH login on a LibreBackup (or other) server: where, as whom, the host keys it pins and
 *  this device's key for it. */
class BackupLogin(
    val name: String,
    val address: String,
    val port: Int,
    val user: String,
    val hostKeys: List<String>,
    val privateKey: String,
    val publicLine: String,
    val deviceId: String,
) {
    fun toJson(): String = buildJsonObject {
        put("name", name)
        put("address", address)
        put("port", port)
        put("user", user)
        put("hostKeys", JsonArray(hostKeys.map { JsonPrimitive(it) }))
        put("privateKey", privateKey)
        put("publicLine", publicLine)
        put("deviceId", deviceId)
    }.toString()

    // The private key stays out of logs.
    override fun toString() = "BackupLogin($name, $address:$port)"

    companion object {
        /** Reads [toJson]'s text back, or null when a field is missing or of the wrong type. */
        fun parse(text: String): BackupLogin? = try {
            val o = Json.parseToJsonElement(text).jsonObject
            BackupLogin(
                o["name"]!!.jsonPrimitive.content,
                o["address"]!!.jsonPrimitive.content,
                o["port"]!!.jsonPrimitive.int,
                o["user"]!!.jsonPrimitive.content,
                o["hostKeys"]!!.jsonArray.map { it.jsonPrimitive.content },
                o["privateKey"]!!.jsonPrimitive.content,
                o["publicLine"]!!.jsonPrimitive.content,
                o["deviceId"]?.jsonPrimitive?.content ?: "",
            )
        } catch (e: Exception) {
            null
        }
    }
}
