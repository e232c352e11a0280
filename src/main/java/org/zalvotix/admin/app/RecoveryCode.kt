package org.zalvotix.admin.app

/**
 * A code a person reads off the phone.
 *
 * Random bytes written in a 32-character alphabet without look-alike characters
 * ("O" and "0", "I" and "1"), grouped in fours with dashes.
 */
object RecoveryCode {

    // Standard support alphabet, minus letters people misread.
    private const val ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"

    /** How many random bytes a code is made from. */
    const val BYTES = 20

    /** A code from [BYTES] random bytes. */
    fun make(random: ByteArray): String {
        // 20 bytes give 160 bits, exactly 32 characters with no bits left over, so every code is
        // eight groups of four.
        require(random.size == BYTES)
        // Stream bits through and emit one character per 5.
        val out = StringBuilder()
        var acc = 0L
        var bits = 0
        for (b in random) {
            acc = (acc shl 8) or (b.toLong() and 0xFF)
            bits += 8
            while (bits >= 5) {
                val index = ((acc shr (bits - 5)) and 31L).toInt()
                out.append(ALPHABET[index])
                bits -= 5
            }
            // Drops the bits already written out, so acc holds at most 12 bits and cannot
            // overflow.
            acc = acc and ((1L shl bits) - 1L)
        }
        return out.toString().chunked(4).joinToString("-")
    }
}
