package org.zalvotix.admin.app

/** Pause before asking the server again. */
suspend fun PairHub.joinVpnPause() = c.p.sleep(2_000)
