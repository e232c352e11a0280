package org.zalvotix.vault.core

/** A stored recovery wrap. */
data class RecoveryWrap(val dk: String, val wrap: String, val at: Long) {
    // Only the time is shown, so the key material stays out of any printed form.
    override fun toString(): String = "RecoveryWrap($at)"
}
