package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A domain the user holds, as the settings keep it: which DNS company edits its records
 * ([dnsProvider], "same" for the company of its server), the zone it belongs to when it is a
 * subdomain, the servers it lives on and the one that takes its mail.
 */
@Serializable
data class ManagedDomain(
    val name: String,
    val dnsProvider: String? = null,
    val zone: String? = null,
    val serverIds: List<String> = emptyList(),
    val mailServerId: String? = null,
    val mail: Boolean = false,
)
