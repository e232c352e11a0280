package org.zalvotix.admin.oneapp

/** A VPN this install just made. */
class VpnMade(
    val name: String,
    val address: String,
    val serverPublicKey: String,
    val endpoint: String?,
    val lanEndpoint: String?,
    val allowedIps: String,
    val keepalive: Int,
    val pending: Boolean, // no reachable endpoint yet
)
