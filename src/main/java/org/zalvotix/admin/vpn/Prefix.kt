package org.zalvotix.admin.vpn

/**
 * Minimal IPv4/IPv6 CIDR prefix with the set operations needed to subtract
 * one list of prefixes from another.
 *
 * A prefix is stored as its network address bytes (4 for v4, 16 for v6) plus
 * the prefix length in bits.
 */
class Prefix(val bytes: ByteArray, val bits: Int) {
    val v6: Boolean get() = bytes.size == 16
    /**
     * Bit 0 is the most significant bit of byte 0.
     */
    private fun bit(i: Int): Int = (bytes[i / 8].toInt() shr (7 - i % 8)) and 1

    /** True iff this prefix covers [o] (o's first `bits` bits match ours). */
    fun contains(o: Prefix): Boolean {
        // A prefix of the other family, or a shorter one, can never be covered.
        if (o.v6 != v6 || o.bits < bits) return false
        for (i in 0 until bits) if (bit(i) != o.bit(i)) return false
        return true
    }

    fun overlaps(o: Prefix): Boolean = contains(o) || o.contains(this)

    /** Split into the two half-size child prefixes (requires bits < total width). */
    fun split(): Pair<Prefix, Prefix> {
        // Children get copies, so this prefix's bytes stay unchanged.
        val lo = bytes.copyOf()
        val hi = bytes.copyOf()
        hi[bits / 8] = (hi[bits / 8].toInt() or (1 shl (7 - bits % 8))).toByte()
        return Prefix(lo, bits + 1) to Prefix(hi, bits + 1)
    }

    /**
     * v6 prints all eight groups in lowercase hex, without "::" compression.
     */
    override fun toString(): String = if (!v6)
        bytes.joinToString(".") { (it.toInt() and 0xff).toString() } + "/" + bits
    else
        (0 until 8).joinToString(":") {
            val hi = (bytes[2 * it].toInt() and 0xff) shl 8
            val lo = bytes[2 * it + 1].toInt() and 0xff
            (hi or lo).toString(16)
        } + "/" + bits

    override fun equals(other: Any?): Boolean =
        other is Prefix && other.bits == bits && other.bytes.contentEquals(bytes)
    override fun hashCode(): Int = bytes.contentHashCode() * 31 + bits

    companion object {
        val LOCAL4 = listOf(
            "10.0.0.0/8", "172.16.0.0/12", "192.168.0.0/16", "169.254.0.0/16", "224.0.0.0/3",
        ).map { parse(it)!! }
        val LOCAL6 = listOf("fc00::/7", "fe80::/10", "ff00::/8").map { parse(it)!! }

        fun parse(s: String): Prefix? {
            val t = s.trim()
            val addr = t.substringBefore('/')
            // Without a '/', the prefix covers a single host: /32 for v4, /128 for v6.
            val bits = if (t.contains('/')) t.substringAfter('/').toIntOrNull() ?: return null
            else if (addr.contains(':')) 128 else 32
            val bytes = (if (addr.contains(':')) v6(addr) else v4(addr)) ?: return null
            if (bits < 0 || bits > bytes.size * 8) return null
            // Zero the host bits so the prefix holds its canonical network address.
            for (i in bits until bytes.size * 8) {
                bytes[i / 8] = (bytes[i / 8].toInt() and (1 shl (7 - i % 8)).inv()).toByte()
            }
            return Prefix(bytes, bits)
        }

        private fun v4(a: String): ByteArray? {
            val p = a.split('.').map { it.toIntOrNull() ?: return null }
            if (p.size != 4 || p.any { it !in 0..255 }) return null
            return ByteArray(4) { p[it].toByte() }
        }

        private fun v6(a: String): ByteArray? {
            val parts = a.split("::")
            if (parts.size > 2) return null
            fun groups(s: String): List<Int>? {
                if (s.isEmpty()) return emptyList()
                return s.split(':').map { g ->
                    val v = g.toIntOrNull(16) ?: return null
                    if (g.isEmpty() || g.length > 4) return null
                    v
                }
            }
            val head = groups(parts[0]) ?: return null
            val tail = if (parts.size == 2) groups(parts[1]) ?: return null else emptyList()
            // Without "::", exactly eight groups are required.
            if (parts.size == 1 && head.size != 8) return null
            // "::" stands for at least one group, so at most seven may be written out beside it.
            if (head.size + tail.size > (if (parts.size == 2) 7 else 8)) return null
            // "::" is filled with zero groups, e.g. fe80::1 gives fe80, six zeros, then 1.
            val groups16 = head + List(8 - head.size - tail.size) { 0 } + tail
            return ByteArray(16) { (groups16[it / 2] shr (if (it % 2 == 0) 8 else 0) and 0xff).toByte() }
        }

        /**
         * [from] minus [minus]: prefixes covering the addresses of [from] that
         * are not in [minus], built by splitting [from]'s own prefixes.
         */
        fun subtract(from: List<Prefix>, minus: List<Prefix>): List<Prefix> {
            val out = ArrayList<Prefix>()
            from.forEach { subtractGo(minus, out, it) }
            return out
        }

        private fun subtractGo(minus: List<Prefix>, out: ArrayList<Prefix>, p: Prefix) {
            val os = minus.filter { it.v6 == p.v6 && it.overlaps(p) }
            if (os.isEmpty()) { out.add(p); return }
            // If an overlapping prefix covers p entirely, nothing of p remains.
            if (os.any { it.contains(p) }) return
            // Only partial overlap reaches here, so some minus prefix lies strictly inside p,
            // which makes p.bits less than the full width and the split valid. Recursion stops
            // once a half overlaps nothing or is fully covered.
            val (lo, hi) = p.split()
            subtractGo(minus, out, lo)
            subtractGo(minus, out, hi)
        }
    }
}
