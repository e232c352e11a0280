package org.zalvotix.admin.domains

/** One DS record line. Wire form "keytag alg digesttype digest..."; tag, algorithm and
 *  digest type must be decimal. */
class DsRecord(val tag: Int, val algorithm: Int, val digestType: Int, val digest: String) {
    val text get() = "$tag $algorithm $digestType $digest"   // normalized join -- the dedup key
    val digestName get() = when (digestType) {
        1 -> "SHA-1"
        2 -> "SHA-256"
        4 -> "SHA-384"
        else -> "type $digestType"
    }
    companion object {
        fun parse(s: String): DsRecord? {
            val p = s.trim().split(Regex("\\s+"))
            // Fewer than four fields means no digest, so the line is rejected.
            if (p.size < 4) return null
            val tag = p[0].toIntOrNull() ?: return null
            val alg = p[1].toIntOrNull() ?: return null
            val dt = p[2].toIntOrNull() ?: return null
            // Digest chunks are joined without spaces. "12345 8 2 AB CD" and "12345 8 2 ABCD" both
            // give text "12345 8 2 ABCD".
            return DsRecord(tag, alg, dt, p.drop(3).joinToString(""))
        }
    }
}
