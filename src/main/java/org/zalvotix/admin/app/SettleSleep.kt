package org.zalvotix.admin.app

/** Wait out the settle delay between probe attempts, through the injected sleep. */
internal suspend fun settleSleep(hub: PairHub) {
    // 250 ms per attempt, so four attempts wait one second.
    hub.c.p.sleep(250L)
}
