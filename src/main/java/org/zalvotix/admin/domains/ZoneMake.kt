package org.zalvotix.admin.domains

/**
 * Result of trying to make a zone.
 *
 * Closed set, so a caller can't miss a state.
 */
sealed class ZoneMake {
    /** Zone exists, with [nameservers].
     *  [already] = it was there beforehand rather than just created. */
    class Made(val nameservers: List<String>, val already: Boolean = false) : ZoneMake()
    /** Waiting on confirmation ([summary] describes it; [confirm] performs it). */
    class NeedsConfirm(val summary: String, val confirm: () -> ZoneMake) : ZoneMake()
    /** Not possible — the reason, and an optional link. */
    class Unavailable(val reason: String, val url: String?) : ZoneMake()
}
