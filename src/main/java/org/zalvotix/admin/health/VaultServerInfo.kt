/*
 * Parses a JSON reply into VaultServerInfo, where only a missing or non-string state rejects it
 * and every other field falls back to empty, zero or false, so url decides whether the result is
 * usable.
 */
package org.zalvotix.admin.health

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

/**
 * The vault server's published reach, parsed from JSON.
 *
 * Anything missing comes back empty, and [url] refuses to build a half address
 * out of it.
 */
class VaultServerInfo(
    val state: String,
    val address: String,
    val port: Int,
    /** Lowercase, colon-free. */
    val certSha256: String,
    val ownerInvited: Boolean,
    val ownerJoined: Boolean,
) {
    val url: String
        get() = if (state == "ok" && address.isNotBlank() && port in 1..65535) "https://$address:$port" else ""

    companion object {
        fun parse(out: String): VaultServerInfo? {
            val obj = LpCli.json(out) ?: return null
            // Only JSON strings count, so a number or boolean under these keys reads as null.
            fun s(key: String): String? = (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
            fun b(key: String): Boolean = (obj[key] as? JsonPrimitive)?.booleanOrNull == true
            // A fingerprint sent as AB:CD:EF is stored as abcdef.
            return VaultServerInfo(
                state = s("state") ?: return null,
                address = s("address").orEmpty(),
                port = (obj["port"] as? JsonPrimitive)?.longOrNull?.toInt() ?: 0,
                certSha256 = s("certSha256").orEmpty().replace(":", "").lowercase(),
                ownerInvited = b("ownerInvited"),
                ownerJoined = b("ownerJoined"),
            )
        }
    }
}
