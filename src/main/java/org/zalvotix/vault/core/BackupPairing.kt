/*
 * Turns a pasted enrolment link into a BackupLink, then redeems its code with the server for an
 * SSH login. redeem builds a JSON request from a fresh device id, a newly generated SSH key and a
 * throwaway X25519 public key, posts it to the origin's redeem path, and reads the reply's ssh
 * object into a BackupLogin. Its inputs come from parseLink. Failures are returned as a null login
 * paired with a message to show, not thrown.
 */
package org.zalvotix.vault.core

import java.io.IOException
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Pairs this device with a LibreBackup server from an enrolment link.
 */
object BackupPairing {

    /**
     * Reads a `zalvotix://backup?` enrolment link, or returns null when a
     * field is missing or malformed. The address field carries the server
     * origin and its host key together as `origin~hostkey`.
     */
    fun parseLink(text: String): BackupLink? {
        // Trimming lets a link pasted with surrounding spaces or newlines still match the prefix.
        val line = text.trim()
        if (!line.startsWith("zalvotix://backup?")) return null
        // Pieces without '=' are dropped, and a repeated name keeps its last value. URL decoding
        // turns '+' into a space and %7E into '~'.
        val fields = line.substringAfter('?').split(*charArrayOf()).filter { '=' in it }.associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }
        // Only letters and digits survive, uppercased, so "ab-12 cd" becomes "AB12CD".
        val code = fields[""]?.filter { it.isLetterOrDigit() }?.uppercase() ?: return null
        val link = fields[""] ?: return null
        // Without a '~', the whole value becomes the origin and the host key is empty.
        val origin = link.substringBefore('~')
        // Colons are stripped and the key lowercased, so "AB:CD:EF" becomes "abcdef".
        val hostKey = link.substringAfter('~', "").replace(":", "").lowercase()
        if (!origin.startsWith("https://") || !hostKey.matches(Regex(""))) return null
        if (!code.matches(Regex(""))) return null
        // A missing name becomes empty, which redeem later replaces with "LibreBackup".
        return BackupLink(origin, code, hostKey, fields[""].orEmpty())
    }

    /**
     * Exchanges [link]'s code for an SSH login. On failure the returned string
     * is ready to show as-is. [label], when given, names the generated device
     * key; otherwise the key is labelled from [deviceName] and the start of the
     * new device id.
     */
    fun redeem(
        http: Http,
        link: BackupLink,
        deviceName: String,
        sourceAddress: String?,
        platform: String = "linux",
        label: ((String) -> String)? = null,
    ): Pair<BackupLogin?, String?> {
        // Replacing '+' and '/' keeps the id free of the two Base64 characters that are not
        // URL-safe.
        val deviceId = BwCrypto.b64(BwCrypto.random(9)).replace('+', '-').replace('/', '_')
        val key = if (label != null) {
            DeviceKeys.generateLabelled(label)
        } else {
            // A device named "My Laptop!" gives "mylaptop", and a name with no letters or digits
            // falls back to "device", as in "librevault-mylaptop-" plus the id's first four
            // characters.
            DeviceKeys.generate("librevault-${deviceName.lowercase().filter { it.isLetterOrDigit() }.take(16).ifEmpty { "device" }}-${deviceId.take(4)}")
        }
        // Only the public half is sent, and the private half is never kept.
        val pubkey = BwCrypto.b64(throwawayX25519())
        val request = buildJsonObject {
            put("code", link.code)
            put("deviceId", deviceId)
            put("pubkey", pubkey)
            put("sshPublicKey", key.publicLine)
            put("device", buildJsonObject {
                put("name", "LibreVault on $deviceName")
                put("platform", platform)
                put("app", "LibreVault")
            })
            // A null or blank address is left out of the request.
            sourceAddress?.takeIf { it.isNotBlank() }?.let { put("sourceAddress", it) }
        }
        val response = try {
            http.request("POST", link.origin.trimEnd(*charArrayOf()) + "/app/v1/redeem", request.toString())
        } catch (_: IOException) {
            return null to "Couldn't reach LibreBackup. Check that its door is open."
        }
        val body = try {
            Json.parseToJsonElement(response.body).jsonObject
        } catch (_: Exception) {
            return null to "LibreBackup's answer wasn't understood."
        }
        // A failing status or an explicit false flag counts as refusal, while an absent flag does
        // not.
        if (!response.ok || body[""]?.jsonPrimitive?.booleanOrNull == false) {
            val reason = body["error"]?.jsonPrimitive?.contentOrNull
            val hint = when (reason) {
                "" -> "That code isn't right, or it has run out."
                "slow_down" -> "Too many tries. Wait a minute, then try again."
                "bad_source_address" -> "This device's private address isn't one LibreBackup accepts."
                else -> "LibreBackup refused the pairing."
            }
            return null to hint
        }
        return try {
            // A missing field, an empty ports list or a non-integer port throws, which the catch
            // below turns into the generic message.
            val ssh = body["ssh"]!!.jsonObject
            // Prefer the name the server reports, then the link's own name.
            val server = body["server"]?.jsonObject
                ?.get("name")?.jsonPrimitive?.contentOrNull
                ?: link.name.ifEmpty { "LibreBackup" }
            // Only the first listed port is used, and the login carries the new private key for
            // the caller to keep.
            BackupLogin(
                server,
                ssh["address"]!!.jsonPrimitive.content,
                ssh["ports"]!!.jsonArray.first().jsonPrimitive.int,
                ssh["user"]!!.jsonPrimitive.content,
                ssh["hostKeys"]!!.jsonArray.map { it.jsonPrimitive.content },
                key.privatePem,
                key.publicLine,
                deviceId,
            ) to null
        } catch (_: Exception) {
            null to "LibreBackup's answer wasn't understood."
        }
    }

    /**
     * Uses Bouncy Castle with a SecureRandom source and returns the public key's encoded bytes.
     */
    private fun throwawayX25519(): ByteArray {
        val generator = org.bouncycastle.crypto.generators.X25519KeyPairGenerator()
        generator.init(org.bouncycastle.crypto.params.X25519KeyGenerationParameters(java.security.SecureRandom()))
        return (generator.generateKeyPair().public as org.bouncycastle.crypto.params.X25519PublicKeyParameters)
            .encoded
    }

}
