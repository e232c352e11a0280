package org.zalvotix.admin.ovh

/** One OVH dedicated server as the API reports it. */
data class OvhDedicated(
    val serviceName: String,
    val ip: String?,
    val datacentre: String?,
    val os: String?,
    val state: String,
    val powerState: String?,
    val bootId: Long?,
    val rescueMail: String?,
    val rescueSshKey: String?,
    val monitoring: Boolean?,
    val range: String?,
    val rootDevice: String?,
    val reverse: String?,
    val expires: String?,
    val autoRenew: Boolean?,
) {
}
