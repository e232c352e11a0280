/*
 * Produces time-based one-time codes. parse builds an instance from an otpauth URI or a bare
 * base32 secret, and base32 supplies the raw key bytes. code turns a Unix time into a counter by
 * dividing it by the period, then passes that counter to hotp. hotp takes an HMAC of the counter
 * and cuts the result down to a zero-padded decimal string.
 */
package org.zalvotix.vault.core

import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

// RFC 6238 TOTP, dependency-free (HmacSHA1/256/512 + a tiny base32 decoder).
class Totp private constructor(
    private val secret: ByteArray,
    val algorithm: String,   // "HmacSHA1" | "HmacSHA256" | "HmacSHA512"
    val digits: Int,
    val period: Int          // seconds
) {
    /**
     * floorDiv rounds down, so with period 30 the times 59 and 60 give counters 1 and 2, and
     * negative times also step downward.
     */
    fun code(epochSeconds: Long): String =
        hotp(secret, Math.floorDiv(epochSeconds, period.toLong()), algorithm, digits)

    fun secondsLeft(epochSeconds: Long): Int {
        // The remainder lies in 0 until period, so the result is in 1..period: with period 30,
        // time 60 gives 30 and time 89 gives 1.
        val floorDiv = Math.floorMod(epochSeconds, period.toLong())
        return (period - floorDiv).toInt()
    }

    companion object {
        // Accepts an otpauth:// URI (algorithm/digits/period honoured) or a bare base32
        // secret (defaults SHA1/6/30). Null when it isn't a usable TOTP secret.
        fun parse(key: String): Totp? {
            val s = key.trim()
            if (s.isEmpty()) return null
            if (s.startsWith("otpauth://", ignoreCase = true)) {
                val head = s.substringAfter("://")
                // Only the totp type, taken before the first slash, is accepted, in any letter
                // case.
                if (!head.substringBefore('/').equals("totp", ignoreCase = true)) return null
                val q = head.substringAfter('?', "").substringBefore('#')
                // Pairs without '=' are dropped and keys are lowercased; if a key repeats,
                // associate keeps the last value.
                val params = q.split('&').filter { '=' in it }
                    .associate { it.substringBefore('=').decode().lowercase() to it.substringAfter('=').decode() }
                val secret = params["secret"]?.let { base32(it) } ?: return null
                val algo = when ((params["algorithm"] ?: "SHA1").uppercase()) {
                    "SHA1" -> "HmacSHA1"
                    "SHA256" -> "HmacSHA256"
                    "SHA512" -> "HmacSHA512"
                    else -> return null
                }
                // A digits or period value that is out of range or not a number rejects the whole
                // URI instead of falling back to the default.
                val digits = (params["digits"] ?: "6").toIntOrNull()?.takeIf { it in 6..8 } ?: return null
                val period = (params["period"] ?: "30").toIntOrNull()?.takeIf { it in 1..3600 } ?: return null
                return Totp(secret, algo, digits, period)
            }
            // Any other scheme is rejected rather than read as base32.
            if (s.contains("://")) return null
            return base32(s)?.let { Totp(it, "HmacSHA1", 6, 30) }
        }

        // RFC 4226 HOTP: HMAC over the big-endian counter, dynamically truncated.
        fun hotp(secret: ByteArray, counter: Long, algorithm: String = "HmacSHA1", digits: Int = 6): String {
            val mac = Mac.getInstance(algorithm)
            mac.init(SecretKeySpec(secret, algorithm))
            val msg = ByteArray(8)
            // Big-endian: counter 1 becomes seven zero bytes followed by 1.
            for (i in 0..7) msg[i] = (counter ushr ((7 - i) * 8)).toByte()
            val hs = mac.doFinal(msg)
            // The low nibble of the last byte picks an offset from 0 to 15; with a 20-byte SHA1
            // hash, offset+3 is at most 18.
            val offset = hs[hs.size - 1].toInt() and 0x0f
            // Masking the top bit keeps the value a non-negative 31-bit number.
            val bin = ((hs[offset].toInt() and 0x7f) shl 24) or
                ((hs[offset + 1].toInt() and 0xff) shl 16) or
                ((hs[offset + 2].toInt() and 0xff) shl 8) or
                (hs[offset + 3].toInt() and 0xff)
            val mod = (0 until digits).fold(1) { m, _ -> m * 10 }   // 10^digits, no pow precision loss
            // A remainder of 42 with 6 digits becomes "000042".
            return (bin % mod).toString().padStart(digits, '0')
        }

        // RFC 4648 base32, case/padding-tolerant. Null if a char is not in the alphabet,
        // the cleaned secret has fewer than 8 characters, or nothing decodes.
        fun base32(s: String): ByteArray? {
            val cleaned = s.uppercase().filter { it != ' ' && it != '-' && it != '=' }
            if (cleaned.length < 8) return null
            var bits = 0
            var value = 0
            val out = ByteArrayOutputStream()
            for (c0 in cleaned) {
                val v = when (c0) {
                    in 'A'..'Z' -> c0 - 'A'
                    in '2'..'7' -> c0 - '2' + 26
                    else -> return null
                }
                // Each character adds 5 bits, and a byte is written once 8 bits are pending. At
                // most 12 bits are pending at a time, so any bits shifted off the top of the Int
                // are never read. Leftover bits at the end are dropped: 8 characters give 40 bits,
                // which is 5 bytes.
                value = (value shl 5) or v
                bits += 5
                if (bits >= 8) {
                    bits -= 8
                    out.write((value ushr bits) and 0xff)
                }
            }
            val r = out.toByteArray()
            return if (r.isEmpty()) null else r
        }

        /**
         * Malformed percent escapes leave the text unchanged.
         */
        private fun String.decode(): String =
            try { URLDecoder.decode(this, "UTF-8") } catch (_: Exception) { this }
    }
}
