package org.zalvotix.admin.app

import org.zalvotix.admin.platform.Crypto

/**
 * Generates random passwords from 64 characters (ambiguous glyphs such as
 * l, I, O, 0 and 1 dropped), length 24 by default (64^24 space).
 */
object Passwords {
    private const val CHARS = "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789-_.+=@%"

    fun generate(crypto: Crypto, length: Int = 24): String {
        // Whole passwords are regenerated until all four classes appear; partial fixes would skew
        // the distribution.
        while (true) {
            val sb = StringBuilder()
            while (sb.length < length) {
                // Twice the needed bytes per batch. Once length is reached the rest of the batch
                // is discarded.
                for (b in crypto.randomBytes(length * 2)) {
                    val v = b.toInt() and 0xFF
                    // CHARS holds exactly 64 characters, so each byte value maps to one of them,
                    // four values each.
                    if (v < 64 * 4) sb.append(CHARS[v % CHARS.length])     // reject the tail (64*4=256, none)
                    if (sb.length == length) break
                }
            }
            val s = sb.toString()
            // retry until it has lower, upper, digit and symbol
            if (s.any { it.isLowerCase() } && s.any { it.isUpperCase() } &&
                s.any { it.isDigit() } && s.any { !it.isLetterOrDigit() }) return s
        }
    }
}
