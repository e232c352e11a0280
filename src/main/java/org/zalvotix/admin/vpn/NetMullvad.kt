package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/** Mullvad settings. Every field has a default, so a sparse section decodes identically to an
 *  absent one. */
@Serializable
data class NetMullvad(
    val entry: NetHop? = null,
    val pq: Boolean = false,
    val daita: Boolean = false,
    val obfs: NetObfs? = null,
    /** Ordered transport fallback chain. */
    val auto: List<NetObfs> = emptyList(),
    /** `null` by default. */
    val gateway: String? = null,
)
