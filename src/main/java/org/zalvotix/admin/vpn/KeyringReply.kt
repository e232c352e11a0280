/*
 * Serializable reply record; any field absent from the input decodes as false or null.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class KeyringReply(
    val kept: Boolean = false,
    val text: String? = null,
    val hash: String? = null,
    val at: String? = null,
    val conflict: Boolean = false,
)
