package org.zalvotix.admin.domains

/**
 * A DNSKEY in its zone-file presentation: flags, protocol, algorithm and the public key.
 */
class DnsKey(val flags: Int, val protocol: Int, val algorithm: Int, val publicKey: String) {
    /** Zone-file presentation: `flags protocol algorithm base64key`. */
    val text: String get() = "$flags $protocol $algorithm $publicKey"

    companion object {
        /** Parse a zone-file DNSKEY line; null when it isn't one. Key parts split by whitespace are joined. */
        fun parse(s: String): DnsKey? {
            val f = s.trim().split(Regex("\\s+"))
            // Fewer than four fields cannot hold flags, protocol, algorithm and a key.
            if (f.size < 4) return null
            val flags     = f[0].toIntOrNull() ?: return null
            val protocol  = f[1].toIntOrNull() ?: return null
            val algorithm = f[2].toIntOrNull() ?: return null
            // Base64 keys contain no spaces, so a key broken across fields is rejoined: "257 3 13
            // AbC dEf" gives "AbCdEf".
            return DnsKey(flags, protocol, algorithm, f.drop(3).joinToString(""))
        }
    }
}
