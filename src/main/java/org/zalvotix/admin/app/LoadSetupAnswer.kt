/*
 * Refreshes the hub's setup and partner state, then returns status or null.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.vpn.EngineAnswer

fun loadSetupAnswer(hub: NetworksHub): EngineAnswer? {
    hub.setupNeeded = hub.engine.setupNeeded()
    // Status is read only when setupNeeded is null.
    val a = if (hub.setupNeeded == null) hub.engine.status() else null
    hub.partner = hub.engine.partner()
    return a
}
