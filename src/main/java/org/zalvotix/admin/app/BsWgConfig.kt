package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.Cidr

/** WireGuard settings for a link. toString leaves out the keys. */
class BsWgConfig(
    val privateKey: String,
    val address: String,
    val serverKey: String,
    val endpoint: String,
    val allowed: String,
    val keepalive: Int,
) {
    /**
     * Only address, endpoint and allowed are printed; privateKey and serverKey are left out, so
     * logging this object or using it in a string never shows the keys.
     */
    override fun toString(): String = "BsWgConfig(address=$address, endpoint=$endpoint, allowed=$allowed)"

    /** The first address after the base of the allowed CIDR, as a dotted IPv4 string; empty if it can't be parsed. */
    val serverAddress: String get() =
        Cidr.parse(allowed)?.let { it.base + 1L }?.let { "${it shr 24 and 0xffL}.${it shr 16 and 0xffL}.${it shr 8 and 0xffL}.${it and 0xffL}" } ?: ""

    /** The address without its prefix length. */
    val ownAddress: String get() = address.substringBefore('/')
}
