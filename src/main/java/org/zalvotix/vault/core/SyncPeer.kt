package org.zalvotix.vault.core

/** A paired device we sync with, and the secret shared with it. */
class SyncPeer(
    val id: String, val name: String, val secret: String,
    val address: String?, val port: Int,
) {
    /**
     * Prints only the name, so the id, secret and address stay out of logged text.
     */
    override fun toString() = "SyncPeer($name)"
}
