package org.zalvotix.admin.ui

/**
 * Shared, process-wide values; each one stays set until something assigns it again.
 */
object KeysProbe {
    /** Fingerprint to open the editor on. */
    var pick: String? = null

    var openMore = false

    /** Fingerprint of a key to adopt. */
    var adopt: String? = null
}
