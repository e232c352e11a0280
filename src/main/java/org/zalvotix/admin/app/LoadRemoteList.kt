package org.zalvotix.admin.app

import org.zalvotix.admin.provider.RemoteServer

// The provider's servers, as the provider reports them.
internal suspend fun loadRemoteList(hub: OvhHub): List<RemoteServer> =
    hub.provider.servers()
