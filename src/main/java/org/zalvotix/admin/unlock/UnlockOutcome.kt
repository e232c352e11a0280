package org.zalvotix.admin.unlock

/**
 * The outcome of one unlock attempt, as classified from the ssh transcript by [UnlockOutput].
 */
enum class UnlockOutcome {
    /** The host reported a successful unlock, or the session ended cleanly. */
    UNLOCKED,

    /** The password reached the host and ssh is waiting on it. */
    SENT,

    /** Password refused. */
    WRONG_PASSWORD,

    /** The retry budget is exhausted. */
    TOO_MANY_TRIES,

    /** Reached the host, but it is not waiting for a password right now. */
    NOT_READY,

    /** Host key not yet known. */
    HOST_KEY_UNKNOWN,

    /** Host key on record no longer matches. */
    HOST_KEY_CHANGED,

    /** Every offered key was denied. */
    KEY_REFUSED,

    /** Never reached the host, or the connection dropped. */
    NO_ANSWER,

    /** The watchdog gave up. */
    TIMED_OUT,

    /** Anything not recognised. */
    OTHER;
}
