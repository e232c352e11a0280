package org.zalvotix.admin.app

/** Short pause after pairing. */
suspend fun PairHub.afterPairingPause() = c.p.sleep(100)
