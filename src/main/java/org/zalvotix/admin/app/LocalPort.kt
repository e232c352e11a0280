package org.zalvotix.admin.app

/** A local port's state, and what is using it when that is known. */
class LocalPort(val state: String, val by: String) {
    /**
     * Only the exact state "used" counts, so unknown states read as free.
     */
    val used: Boolean get() = state == "used"
}
