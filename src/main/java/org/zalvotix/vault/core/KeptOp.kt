package org.zalvotix.vault.core

/**
 * Lower-case operation words, all compile-time constants.
 */
object KeptOp {
    const val GET = "get"
    const val PUT = "put"
    const val DELETE = "delete"

    /** Asks for the previous value. */
    const val PREV = "prev"
}
