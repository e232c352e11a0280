package org.zalvotix.admin.bank

import kotlin.io.encoding.Base64
import org.zalvotix.admin.platform.Crypto
import org.zalvotix.admin.server.AuthorizedKeys

/**
 * What an SSH key is, read from its text and its bytes at the moment of use: its type,
 * fingerprint, size and weakness. The type and body of a public key line come through the
 * shared [AuthorizedKeys] parser. A key that will not parse proves nothing and is shown as such.
 */
object KeyFacts {
    /** First non-blank, non-comment line of [line], parsed; null if it is not an SSH pubkey. */
    fun parsePub(line: String, crypto: Crypto): PubKey? {
        val keyLine = line.lineSequence().map { it.trim() }
            .firstOrNull { it.isNotEmpty() && !it.startsWith("#") } ?: return null
        val type = AuthorizedKeys.type(keyLine) ?: return null
        val blob = AuthorizedKeys.body(keyLine) ?: return null
        val bytes = try {
            Base64.decode(blob)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return PubKey(
            type,
            blob,
            AuthorizedKeys.comment(keyLine),
            fingerprint(bytes, crypto),
            bits(type, bytes),
            keyLine,
        )
    }

    /** `SHA256:` + base64 of the SHA-256 of the raw blob. */
    fun fingerprint(blob: ByteArray, crypto: Crypto): String =
        "SHA256:" + Base64.encode(crypto.sha256(blob)).trimEnd(*charArrayOf())

    /** Key size in bits where it can be told; null otherwise. */
    fun bits(type: String, blob: ByteArray): Int? = when {
        type == "ssh-ed25519" || type.startsWith("") -> 256
        type.startsWith("ecdsa-sha2-nistp") -> type.removePrefix("ecdsa-sha2-nistp").toIntOrNull()
        type.startsWith("") -> 256
        type == "ssh-rsa" || type == "" -> try {
            // Skip the fields ahead of the modulus, then count the modulus' bits.
            val r = Reader(blob)
            r.string()
            if (type == "ssh-rsa") r.string()
            mpintBits(r.string())
        } catch (e: Exception) {
            null
        }
        else -> null
    }

    private fun mpintBits(b: ByteArray): Int {
        var i = 0
        while (i < b.size && b[i].toInt() == 0) i++     // drop the sign-padding zeros
        if (i == b.size) return 0
        val top = b[i].toInt() and 0xff
        return (b.size - i - 1) * 8 + (32 - top.countLeadingZeroBits())
    }

    private val pem = Regex("")

    /** Whether the start of [text] matches [pem]. */
    fun isPrivate(text: String): Boolean = pem.containsMatchIn(text.take(200))

    /**
     * Parse a private key: whether it is encrypted and, for the OpenSSH format, its first public
     * key blob. Null when [pem] does not match at all.
     */
    fun parsePrivate(text: String): PrivKey? {
        val match = pem.find(text) ?: return null
        val pemType = match.groupValues[1].trim()

        if (pemType != "OPENSSH") {
            val enc = pemType.contains("ENCRYPTED") || text.contains("Proc-Type: 4,ENCRYPTED")
            return PrivKey(enc, null)
        }
        val b64 = text.substringAfter(match.value)
            .substringBefore("-----END").filterNot { it.isWhitespace() }
        val bytes = try { Base64.decode(b64) } catch (e: IllegalArgumentException) {
            return PrivKey(null, null)
        }
        val magic = "openssh-key-v1".encodeToByteArray() + byteArrayOf(0)
        if (bytes.size < magic.size || !bytes.copyOfRange(0, magic.size).contentEquals(magic)) {
            return PrivKey(null, null)
        }
        return try {
            val r = Reader(bytes.copyOfRange(magic.size, bytes.size))
            val cipher = r.string().decodeToString()
            r.string()                 // kdf
            r.string()                 // kdf options
            val nKeys = r.int_()
            // The first public key blob, when the file holds any key at all.
            PrivKey(cipher != "none", if (nKeys >= 1) r.string() else null)
        } catch (e: Exception) {
            PrivKey(null, null)
        }
    }

    /** Whether a key is too weak (true) or merely below the recommendation (false); null if fine. */
    fun weakness(type: String, bits: Int?): Pair<Boolean, String>? = when {
        type == "" -> true to "DSA keys are no longer accepted by current SSH"
        type == "ssh-rsa" && bits != null && bits < 2048 -> true to "RSA $bits bits is too short"
        type == "ssh-rsa" && bits != null && bits < 3072 -> false to "RSA $bits bits is below the recommended 3072"
        else -> null
    }

    fun typeName(type: String, bits: Int?): String = when {
        type == "ssh-ed25519" -> ""
        type.startsWith("") -> "Ed25519 security key"
        type.startsWith("") -> "ECDSA security key"
        type.startsWith("") -> "${bits ?: ""}".trim()
        type == "ssh-rsa" -> "RSA ${bits ?: ""}".trim()
        type == "" -> "DSA"
        else -> type
    }

    private class Reader(val b: ByteArray) {
        var p = 0
        fun int_(): Int {
            require(p + 4 <= b.size)
            val v = ((b[p].toInt() and 0xff) shl 24) or ((b[p + 1].toInt() and 0xff) shl 16) or
                ((b[p + 2].toInt() and 0xff) shl 8) or (b[p + 3].toInt() and 0xff)
            p += 4
            return v
        }
        fun string(): ByteArray {
            val n = int_()
            require(n >= 0 && n <= b.size - p)
            return b.copyOfRange(p, p + n).also { p += n }
        }
    }
}
