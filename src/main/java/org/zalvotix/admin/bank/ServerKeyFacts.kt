package org.zalvotix.admin.bank

import kotlinx.serialization.Serializable

/**
 * Facts you can expose about a server's authorized_keys, server log excerpts, and sshd config.
 */
@Serializable
data class ServerKeyFacts(
    val at: Long,
    val keys: Map<String, List<String>> = emptyMap(),  // from authorized_keys
    val permitRoot: String? = null,
    val passwordAuth: Boolean? = null,
    val handshakes: Map<String, Long> = emptyMap(),     // ip -> last accepted handshake (epoch)
    val entries: List<KeyEntry> = emptyList(),
    val repeatedLines: Int = 0,                 // "message repeated N times"
)
