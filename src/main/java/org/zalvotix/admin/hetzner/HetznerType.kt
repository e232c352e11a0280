package org.zalvotix.admin.hetzner

/** A Hetzner Cloud server type with its prices. */
data class HetznerType(
    val name: String,
    val description: String,
    val cores: Int,
    val memoryGb: Double,
    val diskGb: Int,
    val prices: Map<String, HetznerPrice>,
)
