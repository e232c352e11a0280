package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Revokes a device's key on every server it has a peer on. When no server
 * reports an error the device is forgotten; otherwise it keeps only the peers
 * on the servers that failed. [done] receives each server's name (or its id
 * when the server is unknown) together with the error it reported.
 */
suspend fun removeFromServers(d: VpnDevice, hub: DevicesHub, done: (DevicesHub.Revoke) -> Unit) {
    // One revoke per peer, off the main thread; an unknown server counts as done.
    val rows = d.peers.map { p ->
        val server = hub.c.servers.find { it.id == p.serverId }
        // A server missing from the list falls back to its id as the name and gets a null error,
        // so it counts as done.
        val name = server?.name ?: p.serverId
        if (server == null) name to null
        else name to withContext(hub.c.p.io) { revokeErr(p, hub, server) }
    }
    // Names of the servers whose revoke came back with an error.
    val gone = rows.filter { it.second != null }.map { it.first }
    // `gone` carries server names, `d.peers` carries ids, so map back through
    // the server list to find the peers that are still held.
    val still = d.peers.filter { p ->
        hub.c.servers.find { it.id == p.serverId }?.name in gone
    }.map { it.serverId }
    // A peer on a missing server never matches a name in `gone`, so it lands nowhere in `still`
    // and is dropped either way.
    if (still.isEmpty()) {
        // Every server let go of the key: forget the device and its key.
        hub.save(hub.devices.filter { it.id != d.id })
        hub.dropNewKey(d)
        // The key is stored under "vpnkey:" plus the device id, so it goes together with the
        // record.
        hub.c.p.secrets.delete("vpnkey:" + d.id)
        if (hub.shown == d.id) hub.shown = null
        hub.c.say("${d.name} was taken off every server.")
    } else {
        // Some held on, so the record keeps only the peers on those servers.
        // The key itself is kept, because those servers still have it.
        hub.replace(d.copy(peers = d.peers.filter { it.serverId in still }, revokePending = still))
        hub.c.say(
            "${d.name} is still on ${gone.joinToString(", ")}. Try again when they answer.",
            true,
        )
    }
    // Runs in both branches and gets every row, including the servers that succeeded.
    done(DevicesHub.Revoke(rows))
}

/** Revokes [p]'s key on [server], over the SSH helper or through the server's app; null when it
 *  worked, else the error to show. */
private fun revokeErr(p: org.zalvotix.admin.vpn.DevicePeer, hub: DevicesHub, server: org.zalvotix.admin.model.Server): String? =
    if (p.via == "ssh") hub.helperCall(server, "device remove '${p.remoteName}' --json").let { (j, e) -> if (j == null) hub.friendly(e) else null }
    else (hub.c.pair.onServerPublic(server) { auth, key, extra -> hub.c.pair.api.revokeDevice(auth, key, p.remoteName, extra) }
        as? org.zalvotix.admin.oneapp.AppResult.Err)?.message
