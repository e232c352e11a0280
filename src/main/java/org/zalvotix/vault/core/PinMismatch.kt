package org.zalvotix.vault.core

/**
 * Raised when the server shows other keys for a machine than the ones that were
 * checked. It is its own exception type so it cannot be confused with a failure
 * to reach the server.
 */
class PinMismatch : Exception(
    "The server shows other keys for this machine than the ones you checked. " +
        "Nothing was passed to it. Remove the machine and pair it again."
)
