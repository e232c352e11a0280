package org.zalvotix.admin.ui

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.DomainsHub

/** Asks the domains hub to check the move of the domain. */
class MoveCardCheckMove(
    private val hub: DomainsHub,
    private val d: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Each call asks the hub to check the move of d again.
        hub.checkMove(d)
    }
}
