package org.zalvotix.admin.app

/**
 * The whole relay screen, from one reply.
 *
 * @param problem why there is no status, when the relay is not answering.
 */
class RelayView(
    val status: RelayStatus?,
    val servers: List<RelayServer>,
    val codes: List<RelayCode>,
    val config: RelayConfig?,
    val problem: String? = null,
) {
    /**
     * Starts false and can only be changed inside this class.
     */
    var busy: Boolean = false
        private set
}
