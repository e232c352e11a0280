/*
 * Serializable email and name pair; a missing field decodes as an empty string.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class LinkPerson(
    val email: String = "",
    val name: String = "",
)
