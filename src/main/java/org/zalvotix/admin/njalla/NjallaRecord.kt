package org.zalvotix.admin.njalla

/** A DNS record. */
class NjallaRecord(
    val id: String,
    val name: String,
    val type: String,
    val content: String,
    val ttl: Int,
    val prio: Int?,
)
