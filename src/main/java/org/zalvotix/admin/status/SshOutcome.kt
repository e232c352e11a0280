package org.zalvotix.admin.status

/** What the user should be told about an SSH attempt's outcome. */
enum class SshOutcome {
    /** Exit 0 without a timeout. */
    OK,
    /** Authentication failed (permission denied or auth methods exhausted). */
    AUTH,
    /** Host key verification failed or the key changed - possible MITM. Sticky. */
    HOSTKEY,
    /** Any other failure, including timeouts. */
    TRANSIENT,
}
