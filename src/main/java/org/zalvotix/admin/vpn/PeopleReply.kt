/*
 * Serializable reply in which every field defaults, so absent keys decode to null or an empty
 * list.
 */
package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

@Serializable
data class PeopleReply(
    val me: LinkPerson? = null,
    val found: LinkPerson? = null,
    val people: List<LinkPerson> = emptyList(),
)
