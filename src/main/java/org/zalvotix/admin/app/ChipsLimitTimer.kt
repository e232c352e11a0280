package org.zalvotix.admin.app

import kotlinx.coroutines.delay

/**
 * After [Controller.CHIPS_LIMIT_MS], mark the chips limit as reached.
 */
internal suspend fun chipsLimitTimer(controller: Controller) {
    // Cancelling the job during this delay leaves the flag unset.
    delay(controller.CHIPS_LIMIT_MS)
    controller.chipsLimitReached = true
}
