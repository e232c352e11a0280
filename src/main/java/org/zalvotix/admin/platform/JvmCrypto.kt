/*
 * Implements Crypto as a singleton. Digests, PBKDF2, AES and HMAC come from the JDK providers;
 * Argon2id, BLAKE2b, byte-based PBKDF2, Ed25519 and X25519 come from Bouncy Castle. Each method
 * builds a fresh engine per call, so calls need no order. The only state kept between calls is the
 * SecureRandom behind randomBytes. All methods take and return raw byte arrays, except sha1Hex,
 * which returns lowercase hex text.
 */
package org.zalvotix.admin.platform

import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.spec.InvalidKeySpecException
import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.Mac
import javax.crypto.NoSuchPaddingException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.Blake2bDigest
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Criptografia via JVM. */
object JvmCrypto : Crypto {
    /**
     * This generator is shared by every randomBytes call.
     */
    private val rnd = SecureRandom()

    @Throws(NoSuchAlgorithmException::class)
    override fun sha1Hex(s: String): String =
        MessageDigest.getInstance("SHA-1").digest(s.encodeToByteArray()).joinToString("") { "%02x".format(it) }

    @Throws(NoSuchAlgorithmException::class, InvalidKeySpecException::class)
    override fun pbkdf2Sha256(pass: String, salt: ByteArray, iterations: Int, bytes: Int): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pass.toCharArray(), salt, iterations, bytes * 8)).encoded

    /**
     * memKiB is given in kibibytes. The output length is exactly [bytes], and the salt and
     * parameters fully determine the key.
     */
    override fun argon2id(password: ByteArray, salt: ByteArray, memKiB: Int, iterations: Int, parallelism: Int, bytes: Int): ByteArray {
        val p = Argon2Parameters.Builder(Argon2Parameters.ARGON2_id)
            .withVersion(Argon2Parameters.ARGON2_VERSION_13)
            .withSalt(salt).withMemoryAsKB(memKiB).withIterations(iterations).withParallelism(parallelism)
            .build()
        val gen = Argon2BytesGenerator().apply { init(p) }
        // The generator writes into the new array, which is then returned.
        return ByteArray(bytes).also { gen.generateBytes(password, it) }
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * A 128-bit tag is appended, so the output is 16 bytes longer than [plain]. Reusing an iv with
     * the same key breaks GCM's guarantees.
     */
    override fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); doFinal(plain)
        }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * [cipher] must end with the 16-byte tag. If the tag does not match, doFinal throws a
     * BadPaddingException subtype instead of returning data.
     */
    override fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); doFinal(cipher)
        }

    /**
     * The 512-bit digest is 64 bytes long, which is why the output buffer is 64 bytes.
     */
    override fun blake2b512(data: ByteArray): ByteArray {
        val b = Blake2bDigest(512)
        b.update(data, 0, data.size)
        return ByteArray(64).also { b.doFinal(it, 0) }
    }

    override fun sha256(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    override fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run { init(SecretKeySpec(key, "HmacSHA256")); doFinal(data) }

    @Throws(InvalidKeyException::class, NoSuchAlgorithmException::class)
    override fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA1").run { init(SecretKeySpec(key, "HmacSHA1")); doFinal(data) }

    /**
     * Unlike pbkdf2Sha256, this uses the password bytes exactly as given, with no character
     * encoding step.
     */
    override fun pbkdf2Sha256Raw(pass: ByteArray, salt: ByteArray, iterations: Int, bytes: Int): ByteArray {
        val g = org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator(org.bouncycastle.crypto.digests.SHA256Digest())
        g.init(pass, salt, iterations)
        // The length is given in bits, so 32 bytes becomes 256.
        return (g.generateDerivedParameters(bytes * 8) as org.bouncycastle.crypto.params.KeyParameter).key
    }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    override fun aesCbcEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)); doFinal(plain)
        }

    @Throws(InvalidAlgorithmParameterException::class, InvalidKeyException::class, NoSuchAlgorithmException::class,
        BadPaddingException::class, IllegalBlockSizeException::class, NoSuchPaddingException::class)
    /**
     * A wrong key, iv or corrupted data usually shows up here as a BadPaddingException.
     */
    override fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/PKCS5Padding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)); doFinal(cipher)
        }

    /**
     * This never throws. Wrong sizes and any exception from the library both yield false.
     */
    override fun ed25519Verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = try {
        // 32 and 64 are the Ed25519 public key and signature lengths.
        if (pub.size != 32 || sig.size != 64) false
        else Ed25519Signer().run {
            init(false, Ed25519PublicKeyParameters(pub, 0)); update(msg, 0, msg.size); verifySignature(sig)
        }
    } catch (_: Exception) { false }

    // o par (privada, pública) de dada seed; rejeita tamanho != 32
    override fun ed25519FromSeed(seed: ByteArray): Pair<ByteArray, ByteArray> {
        // Any other length throws IllegalArgumentException with the message "seed".
        require(seed.size == 32) { "seed" }
        val k = Ed25519PrivateKeyParameters(seed, 0)
        // The first value is the 32-byte seed itself, and the second is the 32-byte public key
        // derived from it.
        return k.encoded to k.generatePublicKey().encoded
    }

    override fun ed25519Generate(): Pair<ByteArray, ByteArray> {
        // A new SecureRandom is used here, not the shared one.
        val k = Ed25519PrivateKeyParameters(SecureRandom())
        return k.encoded to k.generatePublicKey().encoded
    }

    /**
     * The key is read from offset 0 and needs at least 32 bytes.
     */
    override fun x25519Public(priv: ByteArray): ByteArray =
        X25519PrivateKeyParameters(priv, 0).generatePublicKey().encoded

    override fun x25519Shared(priv: ByteArray, pub: ByteArray): ByteArray {
        val a = X25519Agreement().apply { init(X25519PrivateKeyParameters(priv, 0)) }
        // X25519 shared secrets are always 32 bytes long.
        val s = ByteArray(32)
        a.calculateAgreement(X25519PublicKeyParameters(pub, 0), s, 0)
        return s
    }

    /**
     * When n is 0, the result is an empty array.
     */
    override fun randomBytes(n: Int): ByteArray = ByteArray(n).also { rnd.nextBytes(it) }
}
