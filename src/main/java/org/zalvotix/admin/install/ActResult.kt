package org.zalvotix.admin.install

/** What doing a step produced. */
sealed class ActResult {
    /** It worked. */
    data class Ok(val message: String = "", val serverId: String? = null) : ActResult()

    /** It needs the owner to do something else first. */
    data class NeedsKeeper(val message: String = "") : ActResult()

    /** It failed. The message says why. */
    data class Failed(val message: String) : ActResult()
}
