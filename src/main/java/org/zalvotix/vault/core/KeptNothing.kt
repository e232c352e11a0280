package org.zalvotix.vault.core

/** The text for a place where nothing is stored. */
object KeptNothing {
    /**
     * A compile-time constant, inlined where it is used.
     */
    const val TEXT = "Nothing is kept there."
}
