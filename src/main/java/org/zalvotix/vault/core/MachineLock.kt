package org.zalvotix.vault.core

import java.security.GeneralSecurityException
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/** Locks data so that only the machine holding the matching reading key can
 *  open it.
 *
 *  Scheme: ephemeral X25519 + HKDF-SHA256 + AES-256-GCM, bound to the exact
 *  machine and the exact question through the AAD. A lock meant for another
 *  machine simply does not open.
 *
 *  Wire form: `LVM1 x25519-hkdf-aesgcm <eph> <nonce> <ct||tag>`. */
object MachineLock {
    const val TAG = "LVM1"
    private const val ALG = "x25519-hkdf-aesgcm"
    private val INFO = "LibreVault machine read v1".toByteArray()
    private val rnd = SecureRandom()

    /** The binding string: a lock made for one machine and one question opens
     *  on no other. */
    fun aad(machineId: String, purpose: LockPurpose, subject: String, question: String = ""): ByteArray =
        "$TAG|$machineId|${purpose.word}|$subject|$question".toByteArray()

    private fun key(shared: ByteArray, ephPub: ByteArray, boxPub: ByteArray): ByteArray {
        val k = ByteArray(32)
        HKDFBytesGenerator(SHA256Digest()).run {
            // The salt is ephemeral public key then receiving public key, so the derived key is
            // tied to both. The info string fixes the scheme version.
            init(HKDFParameters(shared, ephPub + boxPub, INFO))
            generateBytes(k, 0, 32)
        }
        return k
    }

    /** Seal [plain] to the machine holding the secret behind [boxPub]. */
    fun lock(plain: ByteArray, boxPub: ByteArray, aad: ByteArray): String {
        // X25519 public keys are exactly 32 bytes.
        require(boxPub.size == 32) { "not a receiving key" }
        // A fresh ephemeral key per call gives a new shared secret and AES key for every lock.
        val eph = X25519PrivateKeyParameters(rnd)
        val ephPub = eph.generatePublicKey().encoded
        val shared = ByteArray(32)
        X25519Agreement().run { init(eph); calculateAgreement(X25519PublicKeyParameters(boxPub, 0), shared, 0) }
        // An all-zero agreement result is refused before any key is derived from it.
        if (shared.all { it == 0.toByte() }) throw MachineLockError("not a usable receiving key")
        // 12 random bytes, the GCM nonce size; open rejects any other length.
        val nonce = ByteArray(12).also { rnd.nextBytes(it) }
        val ct = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key(shared, ephPub, boxPub), "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
            doFinal(plain)
        }
        // Five space-separated fields. The last is ciphertext with the 16-byte tag appended, so a
        // 10-byte plaintext gives 26 bytes.
        return listOf(TAG, ALG, BwCrypto.b64(ephPub), BwCrypto.b64(nonce), BwCrypto.b64(ct)).joinToString(" ")
    }

    /** Open a lock built for this machine. A tampered byte, a different
     *  machine's lock, or a different question all fail the tag the same
     *  way. */
    @Throws(MachineLockError::class)
    fun open(text: String, box: X25519PrivateKeyParameters, aad: ByteArray): ByteArray {
        // Surrounding whitespace is tolerated; doubled inner spaces add parts and fail the count.
        val parts = text.trim().split(' ')
        if (parts.size != 5 || parts[0] != TAG || parts[1] != ALG)
            throw MachineLockError("not a machine lock")
        fun b(i: Int) = try { BwCrypto.unb64(parts[i]) } catch (e: IllegalArgumentException) {
            throw MachineLockError("not a machine lock")
        }
        val eph = b(2); val nonce = b(3); val ct = b(4)
        // 16 bytes is the bare tag, what an empty plaintext produces.
        if (eph.size != 32 || nonce.size != 12 || ct.size < 16) throw MachineLockError("not a machine lock")
        val shared = ByteArray(32)
        X25519Agreement().run { init(box); calculateAgreement(X25519PublicKeyParameters(eph, 0), shared, 0) }
        // Recomputed from the private key so the HKDF salt matches what lock used.
        val boxPub = box.generatePublicKey().encoded
        return try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(key(shared, eph, boxPub), "AES"), GCMParameterSpec(128, nonce))
                updateAAD(aad)
                doFinal(ct)
            }
        } catch (e: GeneralSecurityException) {
            // Wrong machine, wrong binding and altered bytes all end in this one message.
            throw MachineLockError("this was not locked for this machine, or it was changed")
        }
    }
}
