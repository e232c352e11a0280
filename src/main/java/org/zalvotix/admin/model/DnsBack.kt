package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * A DNS record change: the record's domain, name and type, with its
 * values before and after.
 */
@Serializable
data class DnsBack(
    val domain: String,
    val name: String,
    val type: String,
    val before: List<String>,
    val after: List<String>,
)
