package org.zalvotix.vault.core

/** The keys the SSH agent offers, and who decides each use of one. */
interface AgentPort {
    fun keys(): List<AgentKey>

    /** Whether [key] may sign in as [user] for the program [who]. */
    fun allow(key: AgentKey, user: String, who: String): Boolean
}
