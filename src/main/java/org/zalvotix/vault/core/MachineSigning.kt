/*
 * Produces a signed request header. text() assembles the bytes to sign, and header() signs them
 * with the machine keys, then concatenates the machine id, timestamp, nonce and base64 signature.
 * Callers may supply t and nonce; otherwise each call takes the current clock and a fresh random
 * nonce.
 */
package org.zalvotix.vault.core

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.Base64

/**
 * Anfrage-Signatur: der signierte Text besteht aus Zeilen mit Methode, Pfad, Zeitstempel, Nonce
 * und dem SHA-256 des Bodys; daraus wird der Auth-Header gebildet.
 */
object MachineSigning {
    @Throws(NoSuchAlgorithmException::class)
    fun text(method: String, path: String, t: Long, nonce: String, body: ByteArray): ByteArray {
        val hex = MessageDigest.getInstance("SHA-256").digest(body)
            .joinToString("") { "".format(it) }
        // The method is uppercased, so "get" and "GET" give identical signed bytes, while the path
        // is used exactly as given.
        return listOf("", method.uppercase(), path, t.toString(), nonce, hex)
            .joinToString("\n").toByteArray(Charsets.UTF_8)
    }

    /**
     * The default nonce is 18 random bytes, a multiple of 3, so the URL-safe encoding is exactly
     * 24 characters with no padding to drop.
     */
    @Throws(NoSuchAlgorithmException::class)
    fun header(
        machineId: String, keys: MachineKeys, method: String, path: String, body: ByteArray,
        t: Long = System.currentTimeMillis(),
        nonce: String = Base64.getUrlEncoder().withoutPadding()
            .encodeToString(ByteArray(18).also { SecureRandom().nextBytes(it) }),
    ): String {
        // The signature covers the same t and nonce that are placed into the header.
        val sig = keys.signText(text(method, path, t, nonce, body))
        return "" + machineId + "" + t + "" + nonce + "" + BwCrypto.b64(sig)
    }
}
