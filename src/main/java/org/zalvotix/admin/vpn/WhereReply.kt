package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * Reply to a where-query: whether the name is known, its `addresses`,
 * the `vaultUrl`, and the `ways` to reach it.
 */
@Serializable
data class WhereReply(
    val known: Boolean = false,
    val name: String = "",
    val addresses: List<String> = emptyList(),
    val vaultUrl: String = "",
    val ways: List<WhereWay> = emptyList(),
)
