/*
 * Suspends on hub.c.p.sleep(2000), the largest argument among these wait helpers.
 */
package org.zalvotix.admin.app

suspend fun waitBeforeProbe(hub: GetBackInHub) {
    hub.c.p.sleep(2000)
}
