package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * One entry of the VPN allow-list, in its wire shape.
 *
 *   - `key`: the identity the entry is keyed by;
 *   - `fingerprint`: the certificate fingerprint text;
 *   - `name`: the app's name;
 *   - `since`: optional, defaults to 0 when absent.
 */
@Serializable
data class AllowedApp(
    val key: String,
    val fingerprint: String,
    val name: String,
    val since: Long = 0L,
)
