package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

// Serializable snapshot of the configured servers, provider accounts and settings.
@Serializable
data class Library(
    val version: Int = 1,
    val servers: List<Server> = emptyList(),
    val accounts: List<ProviderAccount> = emptyList(),
    val settings: Settings = Settings()
)
