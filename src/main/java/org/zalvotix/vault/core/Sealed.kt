package org.zalvotix.vault.core

import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * A message sealed under a passphrase: PBKDF2 for the key (the salt travels inside the
 * message), AES/GCM for the seal. The envelope is
 * "<tag> <salt> <iv> <ct+tag>" with the binary fields Base64'd.
 */
object Sealed {
    /** How many times the key derivation has run. */
    val derivations = AtomicInteger()

    class Opened(val plain: ByteArray?, val damaged: Boolean)

    /**
     * Remembers the last derived key with its passphrase, work factor and salt, so sealing
     * many records pays the work factor once.
     */
    class KeyCache {
        private var pw: String? = null
        private var rounds = 0
        private var salt: ByteArray? = null
        private var key: SecretKeySpec? = null

        @Synchronized
        internal fun get(password: String, iterations: Int): Pair<ByteArray, SecretKeySpec>? {
            val s = salt ?: return null
            val k = key ?: return null
            if (pw != password || rounds != iterations) return null
            return s to k
        }

        @Synchronized
        internal fun put(password: String, iterations: Int, newSalt: ByteArray, newKey: SecretKeySpec) {
            pw = password; rounds = iterations; salt = newSalt; key = newKey
        }

        /** Forget the key. */
        @Synchronized fun clear() { pw = null; salt = null; key = null }
    }

    fun seal(
        tag: String,
        plain: ByteArray,
        password: String,
        iterations: Int = 600000,
        cache: KeyCache? = null,
    ): String {
        val cached = cache?.get(password, iterations)
        val salt = cached?.first ?: BwCrypto.random(16)
        val iv = BwCrypto.random(12)
        val key = cached?.second ?: key(password, salt, iterations).also {
            cache?.put(password, iterations, salt, it)
        }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, iv))
        val ct = cipher.doFinal(plain)
        return "$tag ${BwCrypto.b64(salt)} ${BwCrypto.b64(iv)} ${BwCrypto.b64(ct)}"
    }

    /** [damaged] = the fields are structurally broken; otherwise interpretable fields that
     *  failed (wrong password / tampered). */
    fun open(
        tag: String,
        text: String,
        password: String,
        iterations: Int = 600000,
        cache: KeyCache? = null,
    ): Opened {
        val f = text.trim().split(' ')
        val fields = try {
            if (f.size != 4 || f[0] != tag) null else Triple(BwCrypto.unb64(f[1]),
                BwCrypto.unb64(f[2]), BwCrypto.unb64(f[3]))
        } catch (_: Exception) { null }
            ?: return Opened(null, damaged = true)
        return try {
            val key = key(password, fields.first, iterations)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, fields.second))
            Opened(cipher.doFinal(fields.third), damaged = false)
                .also { cache?.put(password, iterations, fields.first, key) }
        } catch (_: Exception) {
            Opened(null, damaged = false)
        }
    }

    private fun key(pw: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        derivations.incrementAndGet()
        val derived = BwCrypto.pbkdf2(
            pw.toByteArray(Charsets.UTF_8), salt, iterations,
        )
        return SecretKeySpec(derived, "AES")
    }

    /** Structurally looks like this channel's envelope (without opening it). */
    fun looksLike(tag: String, text: String): Boolean {
        val f = text.trim().split(' ')
        return f.size == 4 && f[0] == tag && f.drop(1).all { it.isNotEmpty() }
    }
}
