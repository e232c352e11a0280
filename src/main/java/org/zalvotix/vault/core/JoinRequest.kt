package org.zalvotix.vault.core

/** A device waiting to be approved, with the address and port it can be reached at. */
class JoinRequest(
    val ticket: String,
    val deviceId: String,
    val name: String,
    val code: String,
    val address: String?,
    val port: Int,
    val madeAt: Long,
)
