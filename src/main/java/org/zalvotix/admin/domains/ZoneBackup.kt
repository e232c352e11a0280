package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

/**
 * An in-app copy of a domain's records.
 *
 * [domain] is the domain name; [host] is the host it came from. [extras] holds
 * further key/value state kept alongside the records.
 */
@Serializable
data class ZoneBackup(
    val domain: String,
    val host: String,
    val at: Long,
    val reason: String,
    val rrsets: List<RRset>,
    /** Records kept apart from [rrsets]. */
    val readOnly: List<RRset> = emptyList(),
    val extras: Map<String, String> = emptyMap(),
)
