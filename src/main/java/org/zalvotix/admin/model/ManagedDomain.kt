package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A web address the app manages: its zone (when the name sits below one), the company that hosts its
 * DNS ("same" until healed by ServerScope), the servers it is bound to and whether it carries mail.
 */
@Serializable
data class ManagedDomain(
    val name: String,
    val zone: String? = null,
    val dnsProvider: String? = null,
    val serverIds: List<String> = emptyList(),
    val mail: Boolean = false,
    val mailServerId: String? = null,
)
