package org.zalvotix.admin.health

/**
 * Wake-on-LAN helpers, pure so they can be tested.
 *
 * A magic packet is six 0xFF bytes followed by the target MAC repeated sixteen
 * times.
 */
object Wake {

    // Matched after colons, dashes, dots and spaces have been stripped.
    private val HEX = Regex("[0-9A-Fa-f]{12}")

    /** Six bytes, or null. Hex is accepted however it was written down. */
    fun parse(text: String?): ByteArray? {
        // Separators are stripped first, so "AA-BB-CC-DD-EE-FF" and "aabb.ccdd.eeff" both parse.
        val hex = text?.trim()?.filterNot { it == ':' || it == '-' || it == '.' || it == ' ' }
            ?: return null
        if (!HEX.matches(hex)) return null
        // Each byte comes from two hex digits. Values above 0x7F become negative bytes.
        return ByteArray(6) { i -> hex.substring(2 * i, 2 * i + 2).toInt(16).toByte() }
    }

    /** The colon form, lowercase hex. */
    fun format(mac: ByteArray): String =
        mac.joinToString(":") { (it.toInt() and 0xFF).toString(16).padStart(2, '0') }

    fun normal(text: String?): String? = parse(text)?.let(::format)

    /** The magic packet for [mac], which must be six bytes. */
    fun packet(mac: ByteArray): ByteArray {
        require(mac.size == 6)
        // 6 + 16 × 6 = 102 bytes.
        val out = ByteArray(6 + 16 * 6)
        for (i in 0 until 6) out[i] = 0xFF.toByte()
        for (i in 0 until 16) mac.copyInto(out, 6 + i * 6)
        return out
    }

    /**
     * Where to aim, from the host's address.
     *
     * The global broadcast always; for a private or CGNAT IPv4 address also the
     * /24 subnet broadcast.
     */
    fun targets(host: String): List<String> {
        // Only a dotted quad gets a subnet target. Anything else, IPv6 included, gets the global
        // broadcast alone.
        val m = Regex("^(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.\\d{1,3}$").find(host.trim())
            ?: return listOf("255.255.255.255")
        val (a, b, c) = m.destructured
        val oct1 = a.toInt()
        val oct2 = b.toInt()
        val private = oct1 == 10 ||
            (oct1 == 192 && oct2 == 168) ||
            (oct1 == 172 && oct2 in 16..31) ||
            (oct1 == 100 && oct2 in 64..127) // CGNAT
        return if (private) listOf("255.255.255.255", "$a.$b.$c.255") else listOf("255.255.255.255")
    }
}
