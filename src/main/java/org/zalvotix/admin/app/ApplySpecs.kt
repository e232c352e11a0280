package org.zalvotix.admin.app

import kotlinx.coroutines.sync.withLock
import org.zalvotix.admin.vpn.EngineAnswer
import org.zalvotix.admin.vpn.NetSpec

suspend fun applySpecs(hub: NetworksHub, specs: List<NetSpec>): EngineAnswer? {
    // Reconcilia el engine contra `specs`. Si el engine aún necesita configuración y hay
    // redes que aplicar, no se reconcilia.
    hub.setupNeeded = hub.engine.setupNeeded()
    // An empty specs list is still applied even while setup is pending.
    if (hub.setupNeeded != null && specs.isNotEmpty()) {
        hub.partner = hub.engine.partner() // el partner se sigue actualizando
        return null
    }
    // Reconcile serializado con applyLock: nunca dos a la vez contra el mismo engine.
    val a = hub.applyLock.withLock { hub.engine.apply(specs) }
    // The partner is re-read outside applyLock, after apply has returned.
    hub.partner = hub.engine.partner()
    return a
}
