package org.zalvotix.admin.app

/** Re-fetch one domain's live facts. */
internal class LiveRefresher(private val hub: DomainsHub, private val d: String) {
    /**
     * Fetches fresh facts on every call; the result is not kept here.
     */
    suspend operator fun invoke(): LiveFacts = hub.liveOf(d)
}
