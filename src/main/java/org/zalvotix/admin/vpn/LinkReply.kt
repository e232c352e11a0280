/*
 * Serializable reply in which every field has a default, so keys missing from decoded input become
 * false, null, an empty list or version 1.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class LinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val servers: List<LinkServer> = emptyList(),
    val locked: Boolean = false,
    val pending: Boolean = false,
    val title: String? = null,
    val net: NetSpec? = null,
    val v: Int = 1,
    val where: WhereReply? = null,
)
