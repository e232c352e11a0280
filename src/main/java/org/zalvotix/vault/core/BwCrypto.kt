/*
 * Derives vault keys from a password and email, then uses them to seal and open data. A password
 * first goes through masterKey, which runs Argon2id or PBKDF2. stretch then expands that result
 * with HKDF into a 64-byte UserKey built from an "enc" part and a "mac" part. wrapUserKey and
 * unwrapUserKey use this stretched key to protect a separate user key, which in turn encrypts item
 * data and an RSA private key. Symmetric results travel as "2." strings of IV, ciphertext and MAC,
 * and RSA results as "3." or "4." strings. The object keeps no per-user state, only one shared
 * SecureRandom and the Base64 codecs.
 */
package org.zalvotix.vault.core

import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import java.security.InvalidKeyException
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.InvalidKeySpecException
import java.security.spec.MGF1ParameterSpec
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Bitwarden / Vaultwarden cryptography.
 *
 * Argon2id (or PBKDF2), HKDF-SHA256 stretching, AES-256-CBC with an HMAC-SHA256
 * check, RSA-OAEP.
 */
object BwCrypto {

    /**
     * One generator is shared by every random call and supplies both IVs and fresh user keys.
     */
    private val rnd = SecureRandom()
    private val encoder: Base64.Encoder = Base64.getEncoder()
    private val decoder: Base64.Decoder = Base64.getDecoder()

    fun b64(b: ByteArray): String = encoder.encodeToString(b)
    fun unb64(s: String): ByteArray = decoder.decode(s)
    /**
     * Returns n fresh random bytes; random(16) is the default IV in encrypt and random(64) makes a
     * new user key.
     */
    fun random(n: Int): ByteArray = ByteArray(n).also { rnd.nextBytes(it) }

    /**
     * Parts are fed in the given order, so hmac(k, a, b) equals HMAC over a ++ b. encrypt, decrypt
     * and hkdfExpand all rely on this concatenation.
     */
    fun hmac(key: ByteArray, vararg parts: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        parts.forEach { mac.update(it) }
        return mac.doFinal()
    }

    // ---------------------------------------------------------------------------
    //  KDFs
    // ---------------------------------------------------------------------------

    /** PBKDF2-HMAC-SHA256. */
    fun pbkdf2(password: ByteArray, salt: ByteArray, iterations: Int, length: Int = 32): ByteArray {
        // The password is the HMAC key and one Mac is reused for every round; doFinal resets it,
        // so each update sequence starts clean.
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(password, "HmacSHA256"))
        val out = ByteArray(length)
        var block = 1
        var offset = 0
        // Each pass builds one 32-byte block. A length of 32 needs one block, while a length of 40
        // needs two, keeping only 8 bytes of the second.
        while (offset < length) {
            mac.update(salt)
            // The block index is appended after the salt as a 4-byte big-endian integer, so block
            // 1 is 00 00 00 01.
            mac.update(byteArrayOf((block ushr 24).toByte(), (block ushr 16).toByte(), (block ushr 8).toByte(), block.toByte()))
            var u = mac.doFinal()
            val t = u.copyOf()
            // U_1 is already in t, so only iterations - 1 more rounds run. With iterations of 1,
            // as loginHash uses, the loop is skipped and t is just U_1.
            for (i in 1 until iterations) {
                u = mac.doFinal(u)
                for (j in t.indices) t[j] = (t[j].toInt() xor u[j].toInt()).toByte()
            }
            val n = minOf(t.size, length - offset)
            System.arraycopy(t, 0, out, offset, n)
            offset += n
            block++
        }
        return out
    }

    /** Argon2id, version 0x13. */
    fun argon2id(
        password: ByteArray,
        salt: ByteArray,
        iterations: Int,
        memoryKiB: Int,
        parallelism: Int,
        length: Int = 32,
        secret: ByteArray? = null,
        associated: ByteArray? = null,
    ): ByteArray {
        // The password is not part of these parameters; it is passed only to generateBytes below.
        val b = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withIterations(iterations)
            .withMemoryAsKB(memoryKiB)
            .withParallelism(parallelism)
            .withSalt(salt)
        // Secret and associated data are optional, and masterKey passes neither.
        if (secret != null) b.withSecret(secret)
        if (associated != null) b.withAdditional(associated)
        val gen = Argon2BytesGenerator()
        gen.init(b.build())
        val out = ByteArray(length)
        gen.generateBytes(password, out, 0, length)
        return out
    }

    /** HKDF-SHA256 expand (the extract step is not performed). */
    fun hkdfExpand(prk: ByteArray, info: ByteArray, length: Int): ByteArray {
        val out = ByteArray(length)
        var t = ByteArray(0)
        var offset = 0
        var counter = 1
        while (offset < length) {
            t = hmac(prk, t, info, byteArrayOf(counter.toByte()))
            val n = minOf(t.size, length - offset)
            System.arraycopy(t, 0, out, offset, n)
            offset += n
            counter++
        }
        return out
    }

    // ---------------------------------------------------------------------------
    //  Master key
    // ---------------------------------------------------------------------------

    /**
     * master-key = KDF(password, salt = lowercased/trimmed email).
     * KdfType 1 is Argon2id; any other type is PBKDF2.
     */
    fun masterKey(password: String, email: String, iterations: Int): ByteArray =
        masterKey(password, email, Kdf.pbkdf2(iterations))

    /**
     * The email is trimmed and lowercased, so the same address typed with different case or
     * surrounding spaces gives the same key.
     */
    fun masterKey(password: String, email: String, kdf: Kdf): ByteArray {
        kdf.check()
        val pw = password.toByteArray(Charsets.UTF_8)
        val salt = email.trim().lowercase().toByteArray(Charsets.UTF_8)
        return when (kdf.type) {
            // 1 = Argon2id(password, salt = SHA-256(email))
            1 -> try {
                // Argon2id gets the SHA-256 of the normalized email as a fixed 32-byte salt,
                // whereas PBKDF2 uses the raw email bytes.
                val saltHash = MessageDigest.getInstance("SHA-256").digest(salt)
                // memoryMiB times 1024 gives the KiB that argon2id expects, so 64 becomes 65536.
                // The default 32-byte output is the master key.
                argon2id(pw, saltHash, kdf.iterations, kdf.memoryMiB * 1024, kdf.parallelism)
            } catch (_: OutOfMemoryError) {
                // Refuse cleanly instead of crashing the process.
                throw UnsupportedKdf("This device does not have enough memory to open this vault")
            }

            // otherwise PBKDF2(password, salt)
            else -> pbkdf2(pw, salt, kdf.iterations)
        }
    }

    /**
     * pbkdf2(master-key, password, rounds = 1) -> base64
     */
    fun loginHash(masterKey: ByteArray, password: String): String =
        b64(pbkdf2(masterKey, password.toByteArray(Charsets.UTF_8), 1))

    /**
     * Stretch the 32-byte master key into two 32-byte keys:
     *   okm = HKDF-Expand(prk = master-key, info = "enc") ++ HKDF-Expand(master-key, "mac")
     */
    fun stretch(masterKey: ByteArray): UserKey {
        // Both halves come from a single HKDF-Expand round over the master key with different info
        // labels, so they are distinct 32-byte keys. The master key itself serves as the PRK.
        val enc = hkdfExpand(masterKey, "enc".toByteArray(), 32)
        val mac = hkdfExpand(masterKey, "mac".toByteArray(), 32)
        // The enc bytes come first and the mac bytes second, 64 bytes in total.
        return UserKey(enc + mac)
    }

    /** A fresh random 64-byte user key. */
    fun newUserKey(): UserKey = UserKey(random(64))

    // ---------------------------------------------------------------------------
    //  The user key (symmetric)
    // ---------------------------------------------------------------------------

    // enc string: "2." + b64(iv) + "|" + b64(ciphertext) + "|" + b64(mac)
    //   mac = HMAC-SHA256(mac_key, iv ++ ciphertext)
    //   enc = AES-256-CBC-PKCS7(enc_key, iv, plaintext)

    fun encrypt(plain: ByteArray, key: UserKey, iv: ByteArray = random(16)): String {
        // PKCS5Padding pads to 16-byte AES blocks, so a 5-byte plaintext gives 16 bytes of
        // ciphertext and a 16-byte plaintext gives 32.
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.enc, "AES"), IvParameterSpec(iv))
        val ciphertext = cipher.doFinal(plain)
        // The MAC covers the IV and then the ciphertext, so decrypt can reject altered data before
        // running AES.
        val mac = hmac(key.mac, iv, ciphertext)
        // A 16-byte IV encodes to 24 base64 characters and the 32-byte MAC to 44.
        return "2.${b64(iv)}|${b64(ciphertext)}|${b64(mac)}"
    }

    /** Encrypts a UTF-8 string. */
    fun encrypt(text: String, key: UserKey): String =
        encrypt(text.toByteArray(Charsets.UTF_8), key)

    fun decrypt(enc: String, key: UserKey): ByteArray {
        // Only type 2 is accepted here; types 3 and 4 go through rsaDecrypt.
        if (!enc.startsWith("2.")) throw BadKeyException("not an EncString of type 2")
        // Splitting after "2." must yield exactly the IV, ciphertext and MAC; a missing or extra
        // "|" fails the size check.
        val parts = enc.substring(2).split('|')
        if (parts.size != 3) throw BadKeyException("malformed EncString")
        // Invalid base64 makes the decoder throw IllegalArgumentException rather than
        // BadKeyException.
        val iv = unb64(parts[0])
        val ciphertext = unb64(parts[1])
        val expectedMac = unb64(parts[2])
        // The MAC is checked before any decryption, so a wrong key shows up here as
        // BadKeyException instead of as an AES padding error.
        val actualMac = hmac(key.mac, iv, ciphertext)
        // Constant-time compare.
        if (!MessageDigest.isEqual(expectedMac, actualMac)) throw BadKeyException()
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.enc, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(ciphertext)
    }

    /** Decrypts a type-2 EncString into a UTF-8 string. */
    fun decryptText(enc: String, key: UserKey): String =
        String(decrypt(enc, key), Charsets.UTF_8)

    // ---------------------------------------------------------------------------
    //  RSA
    // ---------------------------------------------------------------------------

    /**
     * Decrypts an asymmetric EncString of type 3 ("3." + b64(rsa-oaep-sha256)) or 4 ("4." + b64(rsa-oaep-sha1)).
     * Anything after a '|' is ignored; other types are rejected.
     */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
        BadKeyException::class,
    )
    fun rsaDecrypt(enc: String, privateKeyPkcs8: ByteArray): ByteArray {
        // The type is whatever comes before the first "."; dot < 1 rejects both a missing dot and
        // an empty type such as ".abc".
        val dot = enc.indexOf('.')
        if (dot < 1) throw BadKeyException("malformed EncString")
        val type = enc.substring(0, dot)
        if (type != "3" && type != "4") throw BadKeyException("not an RSA EncString")
        val kf = KeyFactory.getInstance("RSA")
        // The private key is parsed from PKCS#8 DER on every call and is not cached.
        val priv = kf.generatePrivate(PKCS8EncodedKeySpec(privateKeyPkcs8))
        val c: Cipher
        if (type == "3") {
            // The explicit spec sets SHA-256 for both the OAEP digest and MGF1, with the default
            // empty label.
            c = Cipher.getInstance("RSA/ECB/OAEPPadding")
            c.init(
                Cipher.DECRYPT_MODE,
                priv,
                OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT),
            )
        } else {
            // Type 4 uses SHA-1 for both the digest and MGF1, as named in the transformation.
            c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
            c.init(Cipher.DECRYPT_MODE, priv)
        }
        // The payload after the dot, cut at the first "|", is base64-decoded; for "4.QUJD|xyz"
        // only "QUJD" is decrypted.
        return c.doFinal(unb64(enc.substring(dot + 1).substringBefore('|')))
    }

    /** Encrypts to an RSA public key (type 4, no MAC). */
    @Throws(
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        InvalidKeySpecException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun rsaEncrypt(plain: ByteArray, publicKeySpkiB64: String): String {
        val kf = KeyFactory.getInstance("RSA")
        // The public key arrives as base64 SubjectPublicKeyInfo, the same form that publicKeyOf
        // and newRsaKeys return.
        val pub = kf.generatePublic(X509EncodedKeySpec(unb64(publicKeySpkiB64)))
        val c = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        c.init(Cipher.ENCRYPT_MODE, pub)
        // The output is tagged type 4, so rsaDecrypt picks the matching SHA-1 OAEP settings.
        return "4." + b64(c.doFinal(plain))
    }

    /** The SubjectPublicKeyInfo (base64) for a PKCS#8 private key. */
    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    fun publicKeyOf(privateKeyPkcs8: ByteArray): String {
        val kf = KeyFactory.getInstance("RSA")
        // The cast needs a CRT private key, which carries the public exponent; a private key of
        // any other form makes the cast throw ClassCastException.
        val crt = kf.generatePrivate(PKCS8EncodedKeySpec(privateKeyPkcs8)) as RSAPrivateCrtKey
        // The modulus and public exponent alone rebuild the public key, whose encoded form is
        // X.509 SubjectPublicKeyInfo.
        val pub = kf.generatePublic(RSAPublicKeySpec(crt.modulus, crt.publicExponent))
        return b64(pub.encoded)
    }

    /**
     * The user key, encrypted under the stretched master key.
     */
    fun wrapUserKey(userKey: UserKey, masterKey: ByteArray): String =
        encrypt(userKey.bytes, stretch(masterKey))

    /** Inverse of wrapUserKey. Fails with BadKeyException on a wrong password. */
    fun unwrapUserKey(wrapped: String, masterKey: ByteArray): UserKey =
        UserKey(decrypt(wrapped, stretch(masterKey)))

    /** RSA-2048 keypair: the public half, and the private half wrapped under [userKey]. */
    fun newRsaKeys(userKey: UserKey): Pair<String, String> {
        val gen = KeyPairGenerator.getInstance("RSA")
        gen.initialize(2048)
        val pair = gen.generateKeyPair()
        // The private half is PKCS#8-encoded before encryption, which is the form rsaDecrypt and
        // publicKeyOf parse once it is decrypted with the same user key.
        return b64(pair.public.encoded) to encrypt(pair.private.encoded, userKey)
    }
}
