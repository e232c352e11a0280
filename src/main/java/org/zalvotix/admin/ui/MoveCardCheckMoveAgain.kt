/*
 * A suspend function object that asks the domains hub to check d's move and ignores the given
 * scope.
 */
package org.zalvotix.admin.ui

import kotlinx.coroutines.CoroutineScope
import org.zalvotix.admin.app.DomainsHub

class MoveCardCheckMoveAgain(
    private val hub: DomainsHub,
    private val d: String,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        hub.checkMove(d)
    }
}
