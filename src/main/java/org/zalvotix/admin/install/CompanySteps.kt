/*
 * Helpers for install steps: one returns the chosen account for a kind only while it is connected;
 * the other gives a server with no provider the provider of the connected hub's remote server at
 * the same address, then saves.
 */
package org.zalvotix.admin.install

import kotlinx.coroutines.delay
import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.provider.ProviderCatalogue

fun linkedAccount(x: StepCtx, kind: String): String? {
    val id = x.chosen(kind) ?: return null
    return if (id in x.c.providers.connectedIds) id else null
}

suspend fun recordProvider(x: StepCtx, account: String, progress: (String) -> Unit = {}) {
    val server = x.server ?: return
    if (server.provider.type != ProviderType.NONE) return
    val id = ProviderCatalogue.baseId(account)
    val h = x.c.host(id)
    if (h.id != id || !h.connected) return
    // The wanted DNS address wins over the server's host.
    val addr = x.c.dnsWanted.ipOf(server) ?: server.host
    if (addr.isNullOrBlank()) return
    if (h.remoteList.none { it.ip == addr }) {
        progress("Asking ${x.c.providers.displayName(account)} for its servers")
        h.loadRemote()
        var ticks = 0
        // Polls every 100 ms, at most 300 times (about 30 seconds), then matches against whatever
        // list is loaded.
        while (h.remoteBusy && ticks++ < 300) delay(100)
    }
    val remote = h.remoteList.firstOrNull { it.ip == addr } ?: return
    val want = h.providerOf(remote) ?: return
    val i = x.c.servers.indexOfFirst { it.id == server.id }
    if (i < 0) return
    x.c.servers[i] = x.c.servers[i].copy(provider = want)
    x.c.save()
}
