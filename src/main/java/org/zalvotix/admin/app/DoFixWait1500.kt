/*
 * Suspends on hub.c.p.sleep(1500), an argument 500 above doFixWait1000's.
 */
package org.zalvotix.admin.app

suspend fun doFixWait1500(hub: GetBackInHub) {
    hub.c.p.sleep(1500)
}
