package org.zalvotix.vault.core

/** The outcome of removing a vault. */
enum class Removal {
    REMOVED,
    NOTHING_THERE,
    NOT_THIS_ONE,
    FAILED
}
