/*
 * Suspends until hub.c.p.sleep(1000) returns, then finishes with no result.
 */
package org.zalvotix.admin.app

suspend fun doFixWait1000(hub: GetBackInHub) {
    hub.c.p.sleep(1000)
}
