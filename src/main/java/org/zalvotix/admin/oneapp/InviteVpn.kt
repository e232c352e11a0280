package org.zalvotix.admin.oneapp

/** The VPN block of a redeemed invite. */
class InviteVpn(
    /** The grant isn't live yet, so there is nothing to import. */
    val pending: Boolean,
    /** Per-person tunnel vs per-location. */
    val perPerson: Boolean,
    val deviceName: String,
    /** Tunnel address CIDR. */
    val address: String?,
    val dns: String?,
    /** Server's WireGuard public key and reachability. */
    val serverPublicKey: String?, val endpoint: String?, val lanEndpoint: String?, val allowedIps: String?,
    val keepalive: Int,
    /** The invite was for one of this server's own administrators. */
    val admin: Boolean = false,
    /** Why provisioning did not complete, if it didn't. */
    val failed: String? = null,
    /** The server's own error detail. */
    val error: String? = null,
    /** The address blocks this person may reach, shown read-only. */
    val allowedOwn: List<String> = emptyList(),
    /** Whether the peer's own routes could loop back into the tunnel. */
    val ownRouteLoops: Boolean = false,
)
