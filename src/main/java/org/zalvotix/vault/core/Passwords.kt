package org.zalvotix.vault.core

object Passwords {
    /** Twenty-four characters, leaving out the look-alikes so a password can be read and typed. */
    fun strong(): String {
        val out = CharArray(24)
        val raw = BwCrypto.random(24)
        // Each character uses one random byte, masked to 0..255 before taking the modulo.
        for (i in out.indices) out[i] = ALPHABET[(raw[i].toInt() and 0xff) % ALPHABET.length]
        return String(out)
    }

    enum class Strength { WEAK, STRONG }

    /** Strong at 16 characters, or at 12 with a capital, digit or symbol and at least one letter. */
    fun strength(p: String): Strength {
        if (p.length >= 16) return Strength.STRONG
        // Lower case is not a class, so twelve lower-case letters stay weak.
        val classes = listOf(p.any { it.isUpperCase() }, p.any { it.isDigit() },
            p.any { !it.isLetterOrDigit() }).count { it }
        // "123456789012" has a digit class but no letter, so it stays weak.
        if (p.length >= 12 && classes >= 1 && p.any { it.isLowerCase() || it.isUpperCase() }) return Strength.STRONG
        return Strength.WEAK
    }

    fun why(p: String): String? =
        if (strength(p) == Strength.STRONG) null
        else "Use at least 16 characters, or 12 with capitals, digits or symbols"

    private const val ALPHABET = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789"
}
