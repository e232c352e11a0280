package org.zalvotix.admin.provider

import org.zalvotix.admin.alphavps.AlphaVpsSession

/**
 * Where an AlphaVPS session is driven.
 */
interface AvHost {
    /** Drive one call with the session behind it. [what] names the call;
     *  [show] is off by default. */
    fun <T> use(what: String, show: Boolean = false, block: (AlphaVpsSession) -> T): T

    /** Hand over [words]. */
    fun handover(words: String?)

    /**
     * No default body, so every host must supply its own way to close.
     */
    fun close()

}
