package org.zalvotix.vault.core

import java.util.Base64

/** Reads the comment out of an unencrypted OpenSSH private key. Best effort: null on anything unexpected. Pure Kotlin, no library. */
object OpenSshKey {
    fun comment(pem: String): String? {
        return try {
            val b64 = pem.lines().filter { !it.startsWith("-----") }.joinToString("").trim()
            val raw = Base64.getMimeDecoder().decode(b64)
            var i = 0
            // Reads a big-endian 32-bit value; running past the end throws, which the catch below
            // turns into null.
            fun u32(): Int { val v = ((raw[i].toInt() and 0xff) shl 24) or ((raw[i+1].toInt() and 0xff) shl 16) or ((raw[i+2].toInt() and 0xff) shl 8) or (raw[i+3].toInt() and 0xff); i += 4; return v }
            // A length with the high bit set comes out negative and fails here, as does one longer
            // than what is left.
            fun str(): ByteArray { val len = u32(); require(len in 0..(raw.size - i)); val s = raw.copyOfRange(i, i + len); i += len; return s }
            val magic = "openssh-key-v1\u0000".toByteArray()
            // The magic includes its trailing NUL byte.
            require(raw.copyOfRange(0, magic.size).contentEquals(magic)); i = magic.size
            val cipher = String(str())  // cipher
            str(); str()               // kdf + its options
            // The kdf fields are read first because they come before the key count.
            if (cipher != "none") return null  // unencrypted only
            // Skips the public key blobs; only the first private key's comment is read.
            val nkeys = u32(); repeat(nkeys) { str() }
            val priv = str()           // private section
            var j = 0
            fun pu32(): Int { val v = ((priv[j].toInt() and 0xff) shl 24) or ((priv[j+1].toInt() and 0xff) shl 16) or ((priv[j+2].toInt() and 0xff) shl 8) or (priv[j+3].toInt() and 0xff); j += 4; return v }
            fun pstr(): ByteArray { val len = pu32(); require(len in 0..(priv.size - j)); val s = priv.copyOfRange(j, j + len); j += len; return s }
            pu32(); pu32()             // checkint x2
            val type = String(pstr())  // key type
            // Number of strings after the type and before the comment, for example two for
            // ed25519: public key, then private key.
            val nfields = when {
                type == "ssh-ed25519" -> 2
                type.startsWith("ecdsa-") -> 3
                type == "ssh-rsa" -> 6
                type == "ssh-dss" -> 5
                else -> return null
            }
            repeat(nfields) { pstr() }
            String(pstr()).takeIf { it.isNotBlank() }
        } catch (e: Exception) { null }
    }

    /** OpenSSH fingerprint of a public line ("SHA256:<base64 of SHA-256 of the key blob>") -- the second field of "type base64 comment". */
    fun fingerprint(publicLine: String): String? = try {
        // A line without a second field throws on the index and gives null.
        val b = java.util.Base64.getDecoder().decode(publicLine.trim().split(Regex("\\s+"))[1])
        "SHA256:" + java.util.Base64.getEncoder().withoutPadding().encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(b))
    } catch (e: Exception) { null }
}
