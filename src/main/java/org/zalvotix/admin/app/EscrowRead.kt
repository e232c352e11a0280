/*
 * Turns the server's escrow command output into typed results and decrypts the sealed box that
 * carries the backup secrets. Callers use status or refusal on the printed JSON first. Both
 * require an escrow schema and split on the ok flag. sealedOf then pulls out the bundle id and the
 * box. open derives keys with X25519 and HKDF, checks the HMAC tag before decrypting, and returns
 * null on any failure. bundle then parses the plaintext into items, and plainId and placeOf
 * classify item ids by location.
 */
package org.zalvotix.admin.app

import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import org.zalvotix.admin.health.LpCli
import org.zalvotix.admin.model.appJson
import org.zalvotix.admin.platform.Crypto

/**
 * Reads the escrow output the server prints, and opens the sealed box
 * in which the server hands over its backup keys.
 */
object EscrowRead {
    /**
     * Prefixed to the bytes covered by the tag in open; a different value makes every tag check
     * fail.
     */
    private const val TAG = "lp-escrow-1"
    /**
     * HKDF info mixed into every expand block; it must equal the sender's info string, or the
     * derived keys and therefore the tag will not match.
     */
    private const val INFO = "librebackup-escrow-1"

    /** Field names whose values are not secret. */
    val PLAIN_FIELDS = setOf(
        "Engine", "Enabled", "Host", "Port", "User", "Path", "Auth",
        "Rest user", "URI", "CA file",
        "S3 access key", "B2 account id", "Azure account", "GCS project",
        "Path mode", "Local path",
        "Index", "Location", "Type",
    )

    /** A JSON string value, or null. */
    private fun s(e: JsonElement?): String? =
        (e as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** A JSON number as an Int, or null. */
    private fun i(e: JsonElement?): Int? =
        (e as? JsonPrimitive)?.longOrNull?.toInt()

    /** A JSON boolean, or null. */
    private fun b(e: JsonElement?): Boolean? =
        (e as? JsonPrimitive)?.booleanOrNull

    /**
     * Returns null for unparsable output, a non-escrow schema, ok exactly false, or a missing
     * state string. An absent ok counts as success, a missing items becomes 0, and key_registered
     * is true only when it is literally true.
     */
    fun status(out: String): EscrowStatus? {
        val j = LpCli.json(out) ?: return null
        if (!LpCli.schemaOf(j).startsWith("zalvotix.escrow/")) return null
        if (b(j["ok"]) == false) return null
        return EscrowStatus(
            state = s(j["state"]) ?: return null,
            items = i(j["items"]) ?: 0,
            keyRegistered = b(j["key_registered"]) == true,
        )
    }

    /** A refused escrow request, as a sentence for the user. */
    fun refusal(out: String): String? {
        val j = LpCli.json(out) ?: return null
        if (!LpCli.schemaOf(j).startsWith("zalvotix.escrow/")) return null
        // Only the refusal case passes: ok must be exactly false, so an absent ok gives null here
        // while status accepts it.
        if (b(j["ok"]) != false) return null
        val err = j["error"] as? JsonObject
        // Unknown codes and a missing error object fall back to the server's message, then to a
        // generic sentence.
        return when (s(err?.get("code"))) {
            "not_allowed" -> "Only the owner's login on the server can copy its backup keys."
            "missing_tool" -> "The server needs jq and python3 for this."
            "bad_items" -> s(err?.get("message")) ?: "The backup keys are incomplete."
            else -> s(err?.get("message")) ?: "The server refused."
        }
    }

    /** The bundle id and the sealed box from the server's output. */
    fun sealedOf(out: String): Pair<String, JsonObject>? {
        // Needs only a string bundle and an object sealed; the schema is not consulted.
        val j = LpCli.json(out) ?: return null
        val bundle = s(j["bundle"]) ?: return null
        val box = j["sealed"] as? JsonObject ?: return null
        return bundle to box
    }

    /** HKDF-SHA256 expanding the shared secret to 64 bytes of key material. */
    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    private fun hkdf(cr: Crypto, shared: ByteArray, salt: ByteArray): ByteArray {
        // Extract step: an HMAC keyed by the salt over the shared secret gives the pseudorandom
        // key.
        val prk = cr.hmacSha256(salt, shared)
        var okm = ByteArray(0)
        var t = ByteArray(0)
        var n = 1
        // Expand step: each block is HMAC(prk, previous block + info + counter byte), and each
        // block is 32 bytes, so two rounds (n=1 and n=2) reach 64.
        while (okm.size < 64) {
            t = cr.hmacSha256(prk, t + INFO.encodeToByteArray() + byteArrayOf(n.toByte()))
            okm += t
            n++
        }
        return okm.copyOf(64)
    }

    /** Compares two byte arrays in constant time. */
    private fun eq(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        // ORs every byte difference instead of returning early, so the time taken depends only on
        // the length.
        for (k in a.indices) diff = diff or (a[k].toInt() xor b[k].toInt())
        return diff == 0
    }

    /**
     * Opens a sealed box: X25519 with the ephemeral key, HKDF for an
     * encryption and a MAC key, an HMAC tag check, then an HMAC-SHA256
     * counter keystream. Returns null when anything does not fit.
     */
    @OptIn(ExperimentalEncodingApi::class)
    fun open(cr: Crypto, priv: ByteArray, box: JsonObject): ByteArray? {
        try {
            // A missing or non-string field throws through !!, and bad Base64 throws too; the
            // catch below turns both into null.
            val epk = Base64.decode(s(box["epk"])!!)
            val nonce = Base64.decode(s(box["nonce"])!!)
            val ct = Base64.decode(s(box["ct"])!!)
            val tag = Base64.decode(s(box["tag"])!!)
            if (epk.size != 32) return null
            val pub = cr.x25519Public(priv)
            // The salt is the ephemeral key followed by the recipient public key recomputed from
            // priv, so both enter the derived keys.
            val keys = hkdf(cr, cr.x25519Shared(priv, epk), epk + pub)
            val encKey = keys.copyOfRange(0, 32)
            // The tag covers TAG, epk, nonce and ciphertext under the second 32 key bytes, and it
            // is checked before any decryption, so a box that fails gives no plaintext at all.
            if (!eq(cr.hmacSha256(keys.copyOfRange(32, 64), TAG.encodeToByteArray() + epk + nonce + ct), tag)) {
                return null
            }
            val plain = ByteArray(ct.size)
            var counter = 0L
            var offset = 0
            while (offset < ct.size) {
                // Big-endian block counter appended to the nonce.
                val ctr = ByteArray(8)
                // Shift 56 at k=0 takes the top byte and shift 0 at k=7 the lowest; counter 1
                // gives seven zero bytes, then 1.
                for (k in 0 until 8) ctr[k] = (counter shr (56 - k * 8)).toInt().toByte()
                val block = cr.hmacSha256(encKey, nonce + ctr)
                for (k in block.indices) {
                    val p = offset + k
                    // The last block may be partial: a 40-byte ciphertext uses all 32 bytes of
                    // block 0 and only 8 of block 1.
                    if (p >= ct.size) break
                    plain[p] = (ct[p].toInt() xor block[k].toInt()).toByte()
                }
                offset += 32
                counter++
            }
            return plain
        } catch (e: Exception) {
            // Any decoding, key or HMAC failure is reported the same way as a bad tag.
            return null
        }
    }

    /**
     * Returns null only when the plaintext is not a JSON object; a missing items array gives an
     * empty bundle.
     */
    fun bundle(id: String, plain: ByteArray): EscrowBundle? {
        val root = runCatching { appJson.parseToJsonElement(plain.decodeToString()) as? JsonObject }.getOrNull()
            ?: return null
        // Items without a string id or secret are dropped silently, and non-string values inside
        // fields are skipped.
        val items = (root["items"] as? JsonArray).orEmpty().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val sid = s(o["id"]) ?: return@mapNotNull null
            val sec = s(o["secret"]) ?: return@mapNotNull null
            val f = (o["fields"] as? JsonObject).orEmpty().mapNotNull { (k, v) ->
                s(v)?.let { k to it }
            }.toMap()
            EscrowItem(sid, sec, f)
        }
        return EscrowBundle(id, items)
    }

    /** Whether an id names one of the per-location secrets. */
    fun plainId(id: String) =
        Regex("""loc[0-9]{1,4}:(repo|ssh_pass|ssh_key|rest_password|s3_secret|b2_key|azure_key)""")
            .matches(id)

    /** The location number in front of such an id. */
    fun placeOf(id: String): Int? =
        if (plainId(id)) id.removePrefix("loc").substringBefore(':').toIntOrNull() else null
}
