package org.zalvotix.vault.core

import java.security.MessageDigest
import kotlin.text.Charsets

/** Proofs and pairing codes that both devices compute and compare. */
object SyncProof {
    /**
     * Binds the device id, timestamp and a SHA-256 of sealed under the shared secret. Changing any
     * of them changes the proof.
     */
    fun proof(secret: String, deviceId: String, ts: Long, sealed: String): String {
        val key = BwCrypto.unb64(secret)
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(sealed.toByteArray(Charsets.UTF_8))
        val msg = "sync|$deviceId|$ts|".toByteArray(Charsets.UTF_8)
        return BwCrypto.b64(BwCrypto.hmac(key, msg, digest))
    }

    /** The 6 digits both ends show, from their two nonces. */
    fun code(clientNonce: String, hostNonce: String): String {
        val h = MessageDigest.getInstance("SHA-256")
            .digest("$clientNonce|$hostNonce".toByteArray(Charsets.UTF_8))
        // Reads the first three hash bytes as an unsigned number, 0 to 16777215, then keeps six
        // digits. For example, bytes 01 02 03 give 66051, shown as "066051".
        val n = ((h[0].toLong() and 255) shl 16 or
                 ((h[1].toLong() and 255) shl 8) or
                 (h[2].toLong() and 255)) % 1_000_000
        return n.toString().padStart(6, '0')
    }

    /** The code in two groups of three. */
    fun spaced(code: String) = code.take(3) + " " + code.drop(3)
}
