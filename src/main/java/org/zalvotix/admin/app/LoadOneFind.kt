package org.zalvotix.admin.app

import org.zalvotix.admin.provider.RemoteServer

// Re-reads one server by its id.
internal suspend fun loadOneFind(hub: OvhHub, name: String): RemoteServer? =
    hub.provider.servers().find { it.id == name }
