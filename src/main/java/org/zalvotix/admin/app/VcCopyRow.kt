package org.zalvotix.admin.app

/**
 * One saved server as a row for the copy list.
 */
class VcCopyRow(
    val id: String,
    val name: String,
    val source: String,
    val app: String,
    val active: Boolean,
    val address: String,
    val port: Int,
    val certSha256: String,
    val state: String,
    val late: Boolean,
    val fetchedMs: Long?,
    val lastChangeMs: Long?,
    val lastError: String,
    val fetchFrom: String? = null,
) {
    /** The server's own name: everything before the FIRST ` · ` separator, trimmed. */
    val serverName: String get() = name.substringBefore(" \u00b7 ").trim()
    /**
     * A row in state "ok" still counts as not ok while late; any other state is never ok.
     */
    val ok: Boolean get() = state == "ok" && !late
    /** How many things the copy reports as wrong: one per non-blank line of [lastError]. */
    val errors: Int get() = lastError.lines().count { it.isNotBlank() }
}
