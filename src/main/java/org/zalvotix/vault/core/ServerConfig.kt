package org.zalvotix.vault.core

/** How Sessions sees a server. */
data class ServerConfig(
    val id: String,
    val name: String,
    val address: String,
    val email: String = "",
    /** Other endpoints besides [address] that serve copies of this server. */
    val standbys: List<CopyEndpoint> = emptyList(),
    /** SHA-256 fingerprint of the address's certificate; empty when none is set. */
    val certSha256: String = "",
)
