package org.zalvotix.vault.core

import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Five words from the EFF large word list, derived from a user id and a public key, so the same key for the same
 * user always gives the same words.
 */
object KeyPhrase {
    // the EFF large word list, 7,776 words, one per line.
    private val words: List<String> by lazy {
        val stream = KeyPhrase::class.java
            .getResourceAsStream("/org/zalvotix/vault/core/eff-large-wordlist.txt")
            ?: throw IllegalStateException("word list missing")
        stream.reader().readLines().map { it.trim() }.filter { it.isNotEmpty() }
            .also { check(it.size == 7776) { "word list has ${it.size} words" } }
    }

    /** The five words for this key and this user, in order. */
    @Throws(NoSuchAlgorithmException::class)
    fun of(userId: String, publicKeyB64: String): List<String> {
        val digest = MessageDigest.getInstance("SHA-256").digest(BwCrypto.unb64(publicKeyB64))
        // Read as unsigned, so the value and every remainder are never negative.
        var value = BigInteger(1, BwCrypto.hkdfExpand(digest, userId.toByteArray(Charsets.UTF_8), 32))
        val base = BigInteger.valueOf(words.size.toLong())
        // Base-7776 digits, lowest first: a value of 7777 gives word 1, then word 1, then word 0
        // three times. Only about 65 of the 256 bits are used.
        return (0 until 5).map {
            val (quotient, remainder) = value.divideAndRemainder(base)
            value = quotient
            words[remainder.toInt()]
        }
    }
}
