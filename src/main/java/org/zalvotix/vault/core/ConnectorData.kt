package org.zalvotix.vault.core

/** The connector vault: the known servers, deleted ids and the
 * recovery envelope. */
data class ConnectorData(
    val servers: List<ConnServer> = emptyList(),
    /** Deleted IDs with a deletion timestamp. */
    val gone: Map<String, Long> = emptyMap(),
    /** Recovery envelope, if one is enrolled. */
    val recovery: RecoveryWrap? = null,
)
