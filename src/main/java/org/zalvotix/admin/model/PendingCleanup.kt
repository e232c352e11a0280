package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** A cleanup of an old device that is still pending, kept per server. */
@Serializable
data class PendingCleanup(val server: Server, val deviceId: String, val since: Long = 0)
