/*
 * Asks the hub's private net to refresh itself.
 */
package org.zalvotix.admin.app

suspend fun refreshPrivateNet(hub: NetworksHub) {
    // Any failure from refresh is caught and discarded.
    runCatching { hub.core.privateNet.refresh() }
}
