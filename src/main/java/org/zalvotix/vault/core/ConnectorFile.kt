/*
 * Reads and writes an encrypted backup of connector servers, deleted-entry markers and an optional
 * recovery wrap. ConnectorData goes through toJson or toJson3, then seal encrypts that JSON under
 * a data key and wraps the data key with a PBKDF2 password key, using AES-GCM for both steps.
 * Opening runs the other way: open, openWithRecovery and openWithDataKey differ only in how they
 * get the data key, then share openNew to check the header, decrypt the body and call fromJson.
 * Sealed.derivations counts each password derivation done by seal and open.
 */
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
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Read and write the portable connector backup file.
 *
 * A random data key encrypts the content; the data key is wrapped with a key
 * derived from the main password and may also be reachable by a recovery key.
 *
 *   [TAG1]  one main password: TAG saltB64 ivB64 bodyB64. Only read, never written.
 *   [TAG2]  main password OR one recovery key.
 *   [TAG3]  like [TAG2], with the servers written by [toJson3].
 *
 * TAG2/TAG3 format:
 *   TAG iterations saltB64 wrapIvB64 wrappedB64 recovery|-  ivB64  bodyB64
 */
class ConnectorFile(private val iterations: Int = 600_000) {

    /**
     * Used only by openOld for single-password files; the rounds default is this instance's
     * iteration count, 600,000 unless the constructor was given another.
     */
    private fun key(main: String, salt: ByteArray, rounds: Int = iterations): SecretKeySpec {
        val raw = BwCrypto.pbkdf2(main.toByteArray(Charsets.UTF_8), salt, rounds)
        return SecretKeySpec(raw, "AES")
    }

    /**
     * Each call builds its own Cipher with a 128-bit tag, so calls share no state; on decrypt,
     * doFinal throws if the key, IV, input or AAD differ from sealing, and callers turn that into
     * a ConnectorOpen.Failed.
     */
    private fun gcm(mode: Int, key: ByteArray, iv: ByteArray, input: ByteArray, aad: ByteArray): ByteArray {
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        c.updateAAD(aad)
        return c.doFinal(input)
    }

    /** JSON with optional fields written only when set. */
    fun toJson(d: ConnectorData): String = buildJsonObject {
        put("", 1)
        // fromJson reads name, addresses and email with !!, so every full server entry must carry
        // them.
        put("servers", JsonArray(d.servers.map { s ->
            buildJsonObject {
                put("", s.id)
                put("name", s.name)
                put("addresses", JsonArray(s.addresses.map { JsonPrimitive(it) }))
                put("email", s.email)
                // Null optional fields are left out rather than written as JSON null; fromJson
                // reads a missing field back as null.
                s.password?.let { put("password", it) }
                s.next?.let { put("next", it) }
                put("separate", s.separate)
                put("", s.at)
                s.linkId?.let { put("link", it) }
                // Written only when we have one.
                if (s.cert.isNotBlank()) put("cert", s.cert)
                // The first copy, also under the old single-copy key.
                s.copies.firstOrNull()?.let { put("copy", copyToJson(it)) }
                // The full list is written whenever there is a copy; copiesOf prefers this list
                // and reads the single copy field only when the list is absent.
                if (s.copies.isNotEmpty()) put("copies", JsonArray(s.copies.map { copyToJson(it) }))
                s.sid?.let { put("", it) }
            }
        }))
        // The tombstones.
        put("gone", buildJsonObject {
            // Each deleted id maps to its long value, which fromJson reads back with
            // jsonPrimitive.long.
            d.gone.forEach { (id, at) -> put(id, at) }
        })
        // With no recovery wrap the block is omitted, and fromJson then yields a null recovery.
        d.recovery?.let {
            put("recovery", buildJsonObject {
                put("", it.dk)
                put("wrap", it.wrap)
                put("", it.at)
            })
        }

    }.toString()

    /**
     * The same servers without name, addresses or email, for a TAG3 file.
     */
    fun toJson3(d: ConnectorData): String = buildJsonObject {
        put("", 2)
        put("servers", JsonArray(d.servers.map { s ->
            buildJsonObject {
                s.sid?.let { put("", it) }
                // Account-only entries use the acct key for the id; fromJson's first branch checks
                // for acct and fills name, addresses and email with empty values, marking the
                // entry bare.
                put("acct", s.id)
                s.password?.let { put("password", it) }
                s.next?.let { put("next", it) }
                put("separate", s.separate)
                put("", s.at)
            }
        }))
        put("gone", buildJsonObject {
            d.gone.forEach { (id, at) -> put(id, at) }
        })
        d.recovery?.let {
            put("recovery", buildJsonObject {
                put("", it.dk)
                put("wrap", it.wrap)
                put("", it.at)
            })
        }
    }.toString()

    /**
     * Lets copiesOf pass a function reference; a malformed copy comes back as null.
     */
    private fun endpointOf(c: kotlinx.serialization.json.JsonObject): CopyEndpoint? =
        copyFromJson(c)

    /**
     * Items that are not objects or fail to parse are dropped, so a partly broken list gives fewer
     * copies instead of an error. An empty copies array gives an empty list and does not fall back
     * to the single copy.
     */
    private fun copiesOf(o: kotlinx.serialization.json.JsonObject): List<CopyEndpoint> {
        (o["copies"] as? JsonArray)?.let { a ->
            return a.mapNotNull { (it as? kotlinx.serialization.json.JsonObject)?.let(::endpointOf) }
        }
        // Otherwise the old single copy.
        return listOfNotNull((o["copy"] as? kotlinx.serialization.json.JsonObject)?.let(::endpointOf))
    }

    /**
     * Missing required fields or wrong JSON shapes throw here; openOld and openNew catch that and
     * report DAMAGED. Optional fields default to separate false, at 0 and an empty cert.
     */
    fun fromJson(t: String): ConnectorData {
        val root = Json.parseToJsonElement(t).jsonObject
        val servers = root["servers"]!!.jsonArray.map { el ->
            val o = el.jsonObject
            // An account-only entry, as toJson3 writes it.
            if (o[""] == null && o["acct"] != null) return@map ConnServer(
                id = o["acct"]!!.jsonPrimitive.content, name = "", addresses = emptyList(),
                email = "", password = o["password"]?.jsonPrimitive?.contentOrNull,
                next = o["next"]?.jsonPrimitive?.contentOrNull,
                separate = o["separate"]?.jsonPrimitive?.booleanOrNull ?: false,
                at = o[""]?.jsonPrimitive?.longOrNull ?: 0L,
                sid = o[""]?.jsonPrimitive?.contentOrNull, bare = true
            )
            // A full entry: name, addresses and email are required and throw if absent.
            ConnServer(
                id = o[""]!!.jsonPrimitive.content,
                name = o["name"]!!.jsonPrimitive.content,
                addresses = o["addresses"]!!.jsonArray.map { a -> a.jsonPrimitive.content },
                email = o["email"]!!.jsonPrimitive.content,
                password = o["password"]?.jsonPrimitive?.contentOrNull,
                next = o["next"]?.jsonPrimitive?.contentOrNull,
                separate = o["separate"]?.jsonPrimitive?.booleanOrNull ?: false,
                at = o[""]?.jsonPrimitive?.longOrNull ?: 0L,
                copies = copiesOf(o),
                linkId = o["link"]?.jsonPrimitive?.contentOrNull,
                cert = o["cert"]?.jsonPrimitive?.contentOrNull ?: "",
                sid = o[""]?.jsonPrimitive?.contentOrNull
            )
        }
        // Tombstones. A file without them reads as nothing deleted.
        val gone = root["gone"]?.jsonObject
            ?.mapValues { it.value.jsonPrimitive.long } ?: emptyMap()
        // A recovery value that is not an object is treated as absent, but inside an object its
        // two string fields are required.
        val rec = root["recovery"]?.let { it as? JsonObject }?.let {
            RecoveryWrap(
                dk = it[""]!!.jsonPrimitive.content,
                wrap = it["wrap"]!!.jsonPrimitive.content,
                at = it[""]?.jsonPrimitive?.longOrNull ?: 0L
            )
        }

        return ConnectorData(servers = servers, gone = gone, recovery = rec)
    }

    /** The parsed header of a TAG2/TAG3 file. */
    private class Head(
        val v3: Boolean, val kdf: Int, val salt: ByteArray,
        val wrapIv: ByteArray, val wrapped: ByteArray, val recovery: String?,
        val headText: String, val iv: ByteArray, val body: ByteArray
    )

    /**
     * Passing dk reuses the data key returned by an earlier open, so an existing recovery wrap of
     * that key still works; without it a fresh 32-byte key is made. The recovery string goes into
     * the header unchanged, with "-" standing for none.
     */
    fun seal(d: ConnectorData, main: String, dk: ByteArray? = null, recovery: String? = null,
             v3: Boolean = false): String {
        val dataKey = dk ?: BwCrypto.random(32)
        val salt = BwCrypto.random(16); val wrapIv = BwCrypto.random(12)
        Sealed.derivations.incrementAndGet()
        val wrap = gcm(Cipher.ENCRYPT_MODE, BwCrypto.pbkdf2(main.toByteArray(Charsets.UTF_8), salt, iterations),
            wrapIv, dataKey, WRAP_AAD)

        /**
         * Six space-joined header fields. Their exact bytes are the body's AAD, so changing any of
         * them, such as the iteration count or the recovery field, makes the body fail to decrypt.
         */
        val header = listOf(if (v3) TAG3 else TAG2,
            "$iterations", BwCrypto.b64(salt), BwCrypto.b64(wrapIv),
            BwCrypto.b64(wrap), recovery ?: "-").joinToString(" ")

        /**
         * A fresh 12-byte IV on every seal matters because the same data key can be sealed many
         * times through dk, and GCM must never reuse an IV under one key.
         */
        val bodyIv = BwCrypto.random(12)
        val body = gcm(Cipher.ENCRYPT_MODE, dataKey, bodyIv,
            (if (v3) toJson3(d) else toJson(d)).toByteArray(Charsets.UTF_8), header.toByteArray(Charsets.UTF_8))

        /**
         * The finished file has eight space-separated fields: the six header fields, then the body
         * IV and body.
         */
        return header + " " + BwCrypto.b64(bodyIv) + " " + BwCrypto.b64(body)
    }

    /**
     * A four-part TAG1 text takes the old path. Any other text goes to openNew, whose unwrap uses
     * the count stored in the header (h.kdf) rather than this instance's, so files sealed with
     * another count still open.
     */
    fun open(text: String, main: String): ConnectorOpen {
        val parts = text.trim().split(*charArrayOf())
        if (parts.size == 4 && parts[0] == TAG1) return openOld(parts, main)

        return openNew(text) { h ->
            Sealed.derivations.incrementAndGet()
            gcm(Cipher.DECRYPT_MODE,
                BwCrypto.pbkdf2(main.toByteArray(Charsets.UTF_8), h.salt, h.kdf),
                h.wrapIv, h.wrapped, WRAP_AAD)
        }
    }

    /** Open a TAG2/TAG3 file with its recovery key instead of the main password. */
    fun openWithRecovery(text: String, recoveryKey: String): ConnectorOpen {
        // A recovery key that Recovery.parse rejects is reported as WRONG_MAIN, the same as a
        // wrong password.
        val rec = Recovery.parse(recoveryKey) ?: return ConnectorOpen.Failed(ConnectorProblem.WRONG_MAIN)
        return openNew(text) { h ->
            val wrap = checkNotNull(h.recovery) { "no recovery key was made" }
            Recovery.unwrap(rec, wrap)
        }
    }

    /** Open the body of a sealed file with a data key we already hold. */
    fun openWithDataKey(text: String, dk: ByteArray): ConnectorOpen = openNew(text) { dk }

    /**
     * Base64 errors report DAMAGED, a failed decryption reports WRONG_MAIN, and JSON errors report
     * DAMAGED. No AAD is used here, and the result carries no data key.
     */
    private fun openOld(w: List<String>, main: String): ConnectorOpen {
        val (salt, iv, ct) = try {
            Triple(BwCrypto.unb64(w[1]), BwCrypto.unb64(w[2]), BwCrypto.unb64(w[3]))
        } catch (e: Exception) { return ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }

        val plain = try {
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.DECRYPT_MODE, key(main, salt), GCMParameterSpec(128, iv))
            c.doFinal(ct)
        } catch (e: Exception) { return ConnectorOpen.Failed(ConnectorProblem.WRONG_MAIN) }

        return try { ConnectorOpen.Ok(fromJson(plain.toString(Charsets.UTF_8))) }
        catch (e: Exception) { ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }
    }

    /**
     * Decrypt a TAG2/TAG3 file once the data key is in hand. Returns the key too,
     * so the caller can seal again with it.
     */
    private fun openNew(text: String, dataKey: (Head) -> ByteArray): ConnectorOpen {
        val parts = text.trim().split(*charArrayOf())
        val h = try {
            // Only an eight-part text starting with TAG2 or TAG3 builds a Head; any other shape,
            // or any decode error, gives null and so DAMAGED.
            if (parts.size == 8 && (parts[0] == TAG2 || parts[0] == TAG3) && parts[1].startsWith("")) {
                val kdf = parts[1].removePrefix("").toInt()
                // Bounds the PBKDF2 work a file can ask for. For example, 600,000 passes, while 0
                // or 6,000,000 throw and report DAMAGED.
                require(kdf in 1..5_000_000)
                Head(
                    v3 = parts[0] == TAG3,
                    kdf = kdf,
                    salt = BwCrypto.unb64(parts[2]), wrapIv = BwCrypto.unb64(parts[3]),
                    wrapped = BwCrypto.unb64(parts[4]),
                    recovery = parts[5].takeUnless { it == "-" },
                    // Exactly what the sender used as the AAD.
                    headText = parts.take(6).joinToString(" "),
                    iv = BwCrypto.unb64(parts[6]),
                    body = BwCrypto.unb64(parts[7])
                )
            } else null
        } catch (e: Exception) { null } ?: return ConnectorOpen.Failed(ConnectorProblem.DAMAGED)
        // Any exception from the key source, including a GCM tag failure while unwrapping, is
        // reported as WRONG_MAIN; a body that then fails to decrypt is reported as DAMAGED.
        val dk = try { dataKey(h) }
            catch (e: Exception) { return ConnectorOpen.Failed(ConnectorProblem.WRONG_MAIN) }
        val plain = try { gcm(Cipher.DECRYPT_MODE, dk, h.iv, h.body, h.headText.toByteArray(Charsets.UTF_8)) }
            catch (e: Exception) { return ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }
        // Ok carries the data key and recovery field so the caller can reseal with seal(dk,
        // recovery), plus the format number: 2 for TAG2, 3 for TAG3.
        return try {
            ConnectorOpen.Ok(fromJson(plain.toString(Charsets.UTF_8)), dk, h.recovery,
                if (!h.v3) 2 else 3)
        } catch (e: Exception) { ConnectorOpen.Failed(ConnectorProblem.DAMAGED) }
    }

    companion object {
        const val TAG1 = "LVCONN1"
        const val TAG2 = "LVCONN2"
        const val TAG3 = "LVCONN3"
        /** Additional authenticated data for the wrapped data key. */
        private val WRAP_AAD = "$TAG2-key".toByteArray(Charsets.UTF_8)

        /**
         * Field names here must match those that copyFromJson reads.
         */
        internal fun copyToJson(c: CopyEndpoint): kotlinx.serialization.json.JsonObject =
            buildJsonObject {
                put("address", c.address); put("port", c.port); put("certSha256", c.certSha256)
                put("name", c.backupName); put("", c.id); put("app", c.app)
            }

        /**
         * Address, port and certSha256 are required, and port must parse as an int. Any failure
         * returns null instead of throwing, and name and app fall back to fixed defaults.
         */
        internal fun copyFromJson(c: kotlinx.serialization.json.JsonObject): CopyEndpoint? =
            runCatching {
                CopyEndpoint(
                    address = c["address"]!!.jsonPrimitive.content,
                    port = c["port"]!!.jsonPrimitive.int,
                    certSha256 = c["certSha256"]!!.jsonPrimitive.content,
                    backupName = c["name"]?.jsonPrimitive?.contentOrNull ?: "LibreBackup",
                    id = c[""]?.jsonPrimitive?.contentOrNull ?: "",
                    app = c["app"]?.jsonPrimitive?.contentOrNull ?: "librevault"
                )
            }.getOrNull()

        /** Does this text look like a connector file of any generation? */
        fun looksLike(text: String): Boolean {
            // Checks only the field count, the tag and that no field is empty, without decoding
            // anything, so a true result does not promise that open will succeed.
            val parts = text.trim().split(*charArrayOf())
            return ((parts.size == 4 && parts[0] == TAG1) ||
                (parts.size == 8 && (parts[0] == TAG2 || parts[0] == TAG3))) &&
                parts.drop(1).all { it.isNotEmpty() }
        }
    }
}
