package org.zalvotix.admin.hetzner

/**
 * One server, reduced to the fields the views show.
 */
data class HetznerServer(
    val id: String,
    val name: String,
    /** Server status as reported by the API. */
    val status: String,
    /** The public IPv4 address. */
    val ip: String?,
    val typeName: String,
    val typeDescription: String?,
    val cores: Int?,
    val memoryGb: Double?,
    val diskGb: Int?,
    val location: String?,
    val city: String?,
    val country: String?,
    /** Whether a rescue system is booted. */
    val rescue: Boolean,
    val created: String?,
)
