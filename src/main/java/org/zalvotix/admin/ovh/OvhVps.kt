package org.zalvotix.admin.ovh

/**
 * One VPS row on the OVH "VPS" tab.
 */
data class OvhVps(
    val serviceName: String,
    val displayName: String,
    val state: String,
    val ip: String?,
    val planName: String,
    val vcore: Int?,
    val ramGb: Int?,
    val diskGb: Int?,
    val datacentre: String?,
    val expires: String?,
    val autoRenew: Boolean?,
    val netboot: String?,
    // Billed price in [currency] for a period of [priceMonths] months; null when unknown.
    val price: Double? = null,
    val currency: String? = null,
    val priceMonths: Int? = null,
)
