/*
 * Outcome of an open: Ok holds the data, with format defaulting to 1; Failed holds a
 * ConnectorProblem.
 */
package org.zalvotix.vault.core

sealed class ConnectorOpen {
    class Ok(
        val data: ConnectorData,
        val dk: ByteArray? = null,
        val recovery: String? = null,
        val format: Int = 1,
    ) : ConnectorOpen()
    class Failed(val why: ConnectorProblem) : ConnectorOpen()
}
