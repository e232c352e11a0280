package org.zalvotix.vault.core

// Vault-wide context: the user's own ids and a lookup from an id to its name.
// NONE when unknown.
class TidyContext(
    val ownIds: Set<String>,
    val nameOf: (String) -> String?
) {
    companion object {
        /**
         * No own ids, and every lookup yields null.
         */
        val NONE = TidyContext(emptySet()) { null }
    }
}
