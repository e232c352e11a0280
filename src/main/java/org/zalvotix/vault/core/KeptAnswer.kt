package org.zalvotix.vault.core

/** The answer a vault surface hands back for one call. */
class KeptAnswer(
    val ok: Boolean,
    val error: String? = null,
    val kept: Boolean = false,
    val text: String? = null,
    val hash: String? = null,
    val at: String? = null,
    val conflict: Boolean = false,
) {
    /**
     * Leaves out error, text, hash and at, so logging an answer shows only its flags.
     */
    override fun toString() = "KeptAnswer(ok=$ok, kept=$kept, conflict=$conflict)"
}
