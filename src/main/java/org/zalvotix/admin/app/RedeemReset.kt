/*
 * Starts a new redeem: resets pairing state and clears the earlier result and target.
 */
package org.zalvotix.admin.app

/** A fresh redeem. */
internal suspend fun PairHub.beginRedeem() {
        reset()
        phase = PairPhase.WORKING
        pairedId = null
        target = ""
    }
