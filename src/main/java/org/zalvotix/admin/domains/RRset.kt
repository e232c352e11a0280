package org.zalvotix.admin.domains

import kotlinx.serialization.Serializable

/**
 * # Records
 *
 * A record set is one name and one type, with all its values.  This is an RRset
 * in DNS terms.
 */
@Serializable
data class RRset(
    val name: String,
    val type: String,
    val ttl: Int = 3600,  // one TTL per set
    val values: List<String>,
) {
    val key: String get() = "$name|$type"
}
