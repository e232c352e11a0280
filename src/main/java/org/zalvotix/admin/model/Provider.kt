package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** Where a thing is hosted/driven from. */
@Serializable
data class Provider(
    val type: ProviderType = ProviderType.NONE,
    val accountId: String? = null,
    val serviceName: String? = null,
    val clientAreaUrl: String? = null,
    val consoleUrl: String? = null,
)
