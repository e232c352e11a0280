package org.zalvotix.admin.vpn

/**
 * An IPv4 network in CIDR notation: [base] is the masked network address, [bits] the prefix length.
 */
class Cidr(val base: Long, val bits: Int) {
    /**
     * Address count: /24 gives 1 shl 8 = 256, /32 gives 1.
     */
    val size: Long get() = 1L shl (32 - bits)
    val last: Long get() = base + size - 1
    /**
     * Both ranges are inclusive, so networks sharing even one address overlap.
     */
    fun overlaps(o: Cidr): Boolean = base <= o.last && o.base <= last
    override fun toString(): String {
        fun o(x: Long) = (x and 0xFF)
        return "${o(base shr 24)}.${o(base shr 16)}.${o(base shr 8)}.${o(base)}/$bits"
    }
    companion object {
        /** Parses `a.b.c.d[/n]` (prefix defaults to 32); returns null on any malformed part. */
        fun parse(s: String): Cidr? {
            val host = s.trim().substringBefore('/')
            val pfx = s.substringAfter('/', "32").trim().toIntOrNull() ?: return null
            // The null return inside map exits parse itself, so one non-numeric octet rejects the
            // whole string.
            val octets = host.split('.').map { it.toIntOrNull() ?: return null }
            if (octets.size != 4 || octets.any { it !in 0..255 } || pfx !in 0..32) return null
            val raw = (octets[0].toLong() shl 24) or (octets[1].toLong() shl 16) or
                (octets[2].toLong() shl 8) or octets[3].toLong()
            val mask = if (pfx == 0) 0L else (0xFFFFFFFFL shl (32 - pfx)) and 0xFFFFFFFFL
            return Cidr(raw and mask, pfx)
        }
    }
}
