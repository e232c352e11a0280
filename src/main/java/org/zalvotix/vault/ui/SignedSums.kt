package org.zalvotix.vault.ui

/**
 * Outcome of checking a server's signed checksums: absent, bad, or good with their text.
 */
sealed class SignedSums {
    object Absent : SignedSums()

    object Bad : SignedSums()

    /**
     * Only the good outcome carries the checked text.
     */
    class Good(val text: String) : SignedSums()
}
