package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/** A named SSH host entry. */
@Serializable
data class SshName(
    val name: String,
    /** [APP] if this app owns the entry, otherwise e.g. [YOURS]. */
    val owner: String = "app",
    /** [UNLOCK] for an unlock entry, or `""`. */
    val kind: String = "",
    val old: Boolean = false,
) {
    /**
     * Entries decoded without an owner default to APP, so they count as mine.
     */
    val mine: Boolean get() = owner == APP

    /**
     * Exact match, so the default empty kind is never unlock.
     */
    val unlock: Boolean get() = kind == UNLOCK

    companion object {
        const val APP = "app"
        const val YOURS = "yours"
        const val UNLOCK = "unlock"
    }
}
