package org.zalvotix.admin.app

/** Pause between two checks while waiting for the unlock. */
suspend fun PairHub.awaitUnlockPause(step: Long) = c.p.sleep(step)
