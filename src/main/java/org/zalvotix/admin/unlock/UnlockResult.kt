package org.zalvotix.admin.unlock

/**
 * What an unlock attempt did, as far as it could be determined.
 */
class UnlockResult(
    val outcome: UnlockOutcome,
    /** Optional diagnostic text, such as the last line of output. */
    val detail: String = "",
)
