package org.zalvotix.admin.ovh

/** Rete di un server dedicato (velocita' in Mbit/s). */
data class OvhDedicatedNetwork(
    val linkMbps: Long?,
    val internetMbps: Long?,
    val ip: String?,
    val network: String?,
    val gateway: String?,
    val vrackMbps: Long?
)
