package org.zalvotix.admin.platform

/** Crypto primitives supplied by the platform. */
interface Crypto {
    /**
     * Members without a body must be implemented. Only ed25519Generate, ed25519FromSeed,
     * x25519Shared and hmacSha1 fall back to throwing.
     */
    fun sha256(data: ByteArray): ByteArray
    fun hmacSha256(key: ByteArray, data: ByteArray): ByteArray
    fun aesCbcEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray
    fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray
    /**
     * The caller supplies the IV. With GCM, the same key and IV pair must never encrypt twice.
     */
    fun aesGcmEncrypt(key: ByteArray, iv: ByteArray, plain: ByteArray): ByteArray
    fun aesGcmDecrypt(key: ByteArray, iv: ByteArray, cipher: ByteArray): ByteArray
    /**
     * [bytes] is the output length. For example, 32 gives an AES-256 key.
     */
    fun pbkdf2Sha256(pass: String, salt: ByteArray, iterations: Int, bytes: Int): ByteArray
    /** Same as [pbkdf2Sha256], except the password bytes are provided directly. */
    fun pbkdf2Sha256Raw(pass: ByteArray, salt: ByteArray, iterations: Int, bytes: Int): ByteArray
    /** Argon2id. */
    fun argon2id(password: ByteArray, salt: ByteArray, memKiB: Int, iterations: Int, parallelism: Int, bytes: Int): ByteArray
    /**
     * Returns 64 bytes, where sha256 returns 32.
     */
    fun blake2b512(data: ByteArray): ByteArray
    /**
     * Takes text and returns hex, unlike the byte-based hashes above.
     */
    fun sha1Hex(s: String): String
    /** [n] random bytes from the platform. */
    fun randomBytes(n: Int): ByteArray

    // -- Ed25519. The defaulted ones throw where a platform does not supply them.
    /** Generate a fresh Ed25519 keypair. */
    fun ed25519Generate(): Pair<ByteArray, ByteArray> = throw UnsupportedOperationException("ed25519Generate")
    /** Derive the Ed25519 keypair from a seed. */
    fun ed25519FromSeed(seed: ByteArray): Pair<ByteArray, ByteArray> = throw UnsupportedOperationException("ed25519FromSeed")
    /** Verifies an Ed25519 signature [sig] over [msg] with the public key [pub]. */
    fun ed25519Verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean

    // -- X25519.
    /** The X25519 public key for a private key. */
    fun x25519Public(priv: ByteArray): ByteArray
    /** The X25519 shared secret from our private key and their public key. */
    fun x25519Shared(priv: ByteArray, pub: ByteArray): ByteArray = throw UnsupportedOperationException("x25519Shared")

    /** HMAC-SHA-1. */
    fun hmacSha1(key: ByteArray, data: ByteArray): ByteArray = throw UnsupportedOperationException("hmacSha1")
}
