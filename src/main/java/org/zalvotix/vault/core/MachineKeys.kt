package org.zalvotix.vault.core

import java.security.MessageDigest
import java.security.SecureRandom

import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** The machine's private keys.
 *
 *  [sign] signs text. [box] is the private half of the machine's reading
 *  key. */
class MachineKeys(val sign: Ed25519PrivateKeyParameters, val box: X25519PrivateKeyParameters) {
    /**
     * Derived from the private key on every access, never cached.
     */
    val signPub: ByteArray get() = sign.generatePublicKey().encoded
    val boxPub: ByteArray get() = box.generatePublicKey().encoded
    val fingerprint: String get() = fingerprint(signPub, boxPub)

    /**
     * Shows only the fingerprint, never key material.
     */
    override fun toString() = "MachineKeys($fingerprint)"

    fun signText(text: ByteArray): ByteArray = Ed25519Signer().run {
        init(true, sign)
        update(text, 0, text.size)
        generateSignature()
    }

    companion object {
        fun generate(rnd: SecureRandom = SecureRandom()) =
            MachineKeys(Ed25519PrivateKeyParameters(rnd), X25519PrivateKeyParameters(rnd))

        /** Readable fingerprint over both public halves: the first 16 bytes
         *  of their SHA-256, as hex in dash-separated groups of four. */
        fun fingerprint(signPub: ByteArray, boxPub: ByteArray): String {
            // Order matters: sign key first, then box key; swapping them gives a different
            // fingerprint.
            val h = MessageDigest.getInstance("SHA-256")
            h.update(signPub)
            h.update(boxPub)
            // 16 bytes give 32 hex digits, split into 8 groups of four joined by 7 dashes, 39
            // characters in all.
            return h.digest().take(16).joinToString("") { "%02X".format(it) }.chunked(4).joinToString("-")
        }

        fun verify(signPub: ByteArray, text: ByteArray, sig: ByteArray): Boolean = Ed25519Signer().run {
            // Reads the public key as 32 bytes starting at offset 0.
            init(false, Ed25519PublicKeyParameters(signPub, 0))
            update(text, 0, text.size)
            verifySignature(sig)
        }
    }
}
