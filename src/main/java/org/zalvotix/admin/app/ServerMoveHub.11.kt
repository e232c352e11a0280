package org.zalvotix.admin.app

import kotlinx.serialization.json.JsonObject
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.ServerMove
import org.zalvotix.admin.platform.RunResult

class ServerMoveHub(
    private val controller: Controller,
) {

    /** The outcome of one command run and its parsed JSON output. */
    class Out(
        val run: RunResult?,
        val obj: JsonObject?,
        val line: String,
        val dropped: Boolean,
        val noCli: Boolean,
    ) {
        /**
         * Counts as ok only when output was parsed and its "ok" field is true; a failed parse is
         * never ok.
         */
        val ok: Boolean get() = obj != null && MoveCli.bool(obj, "ok")
    }

    /**
     * Points the VPN peers that dialled the old server at the new server's endpoint and records
     * both endpoints and the new address on the move.
     */
    private suspend fun switchDevices(move: ServerMove, oldServer: Server, newServer: Server): ServerMove {
        val e = cmd(newServer, listOf("move", "endpoints", "--json"), 120)
        val vpn = MoveCli.obj(e.obj, "vpn")

        // The public address that will own the entries from now on: the reported one first,
        // then DNS, then the move's new host, then the server's own host.
        val newAddress = if (e.ok) MoveCli.str(e.obj, "newAddress") else ""
        val owner = newAddress.ifBlank {
            ipv4(controller.dnsWanted.ipOf(newServer))
                ?: move.newHost.ifBlank { null }
                ?: hostOf(newServer)
        }
        // Addresses the old server was reached by.
        val reported = if (e.ok) MoveCli.strings(e.obj, "oldAddresses") else emptyList()
        // The reported addresses come first, then the move's old host and the server's host;
        // blanks and repeats are dropped.
        val oldAddresses = (reported + listOf(move.oldHost, hostOf(oldServer)))
            .filter { it.isNotBlank() }.distinct()
        val newEndpoint = MoveCli.str(vpn, "newEndpoint").ifBlank { null }
        val oldEndpoint = MoveCli.str(vpn, "oldEndpoint").ifBlank { null }

        var changed = false
        val devices = controller.settings.vpnDevices.map { device ->
            val peers = device.peers.map { p ->
                if (p.serverId != oldServer.id || p.endpoint == null) {
                    return@map p
                }
                val host = NetworksHub.endpointHost(p.endpoint)
                // Only peers that dial an old address or the reported old endpoint move.
                val belongs = host in oldAddresses || p.endpoint == oldEndpoint
                if (!belongs) {
                    return@map p
                }
                changed = true
                // keep the port the device dials on; replace only whom it dials.
                val port = p.endpoint.substringAfterLast(':', "")
                // A reported new endpoint replaces the whole value, port included; only without it
                // are the owner and the kept port joined.
                val dial = newEndpoint ?: "$owner:$port"
                p.copy(endpoint = dial)
            }
            device.copy(peers = peers)
        }
        // Settings are written only when at least one peer was re-pointed.
        if (changed) {
            controller.updateSettings(controller.settings.copy(vpnDevices = devices))
        }
        val moveNow = get(move.id) ?: move // take the freshest row.
        return put(moveNow.copy(
            devicesSwitched = true,
            oldEndpoint = oldEndpoint.orEmpty(), newEndpoint = newEndpoint.orEmpty(), ip = owner,
        ))
    }

    /**
     * Lets the live server take over the old server's entry and every settings reference to it;
     * the old server is relabelled. The old server's host inside URLs is replaced by the live one's.
     */
    private fun swapEntries(move: ServerMove, live: Server, old: Server, oldLabel: String, only: List<String>? = null): ServerMove {
        val swapHost = { s: String? ->
            s?.let { if (old.host.isNotBlank()) it.replace(old.host, live.host) else it }
        }
        val liveAt = controller.servers.indexOfFirst { it.id == live.id }
        val oldAt = controller.servers.indexOfFirst { it.id == old.id }
        // If either server is gone, nothing changes and the move is returned without being saved
        // or marked swapped.
        if (liveAt < 0 || oldAt < 0) {
            return move
        }
        // The live server takes over the old server's name, looks, links and apps.
        controller.servers[liveAt] = live.copy(
            name = move.name,
            icon = old.icon, colour = old.colour, group = old.group,
            notes = old.notes,
            webUrl = swapHost(old.webUrl) ?: live.webUrl,
            defaultWay = old.defaultWay,
            links = old.links.map { l -> l.copy(url = swapHost(l.url) ?: l.url) },
            quickCommands = old.quickCommands,
            cloudflareAuto = true,
            apps = old.apps ?: live.apps,
        )
        controller.servers[oldAt] = old.copy(name = oldLabel, group = old.group)

        // Re-point every settings reference from the old server to the live one.
        controller.updateSettings(controller.settings.copy(
            domainServers = controller.settings.domainServers.mapValues { (_, v) ->
                if (v == old.id) live.id else v
            },
            domains = controller.settings.domains.map { d ->
                d.copy(
                    mailServerId = if (d.mailServerId == old.id) live.id else d.mailServerId,
                    serverIds = d.serverIds.map { if (it == old.id) live.id else it },
                )
            },
            vpnDevices = controller.settings.vpnDevices.map { d ->
                d.copy(peers = d.peers.map { p ->
                    if (p.serverId == old.id) p.copy(serverId = live.id) else p
                })
            },
            vpnPeers = controller.settings.vpnPeers.toMutableMap().also { m ->
                m.remove(old.id)?.let { m[live.id] = it }
            },
        ))

        // Move the user's own SSH names from the old server to the live one and record
        // the ones that moved.
        val moved = mutableListOf<String>()
        if (controller.sshNames.available) {
            val names = server(old.id)?.sshNames.orEmpty()
                .filter {
                    // A null list moves every matching name; otherwise only "name|kind" keys in
                    // it.
                    it.mine &&
                        !it.old &&
                        !it.unlock &&
                        (only == null || "${it.name}|${it.kind}" in only)
                }
            for (n in names) {
                // A failure on one name does not stop the rest. Null from remove and add is
                // treated as success. The name leaves the old server before it is added to the
                // live one, so a failed add leaves it on neither and it is not recorded.
                runCatching {
                    val from = server(old.id)
                    if (from != null && controller.sshNames.remove(from, n.name) == null) {
                        val to = server(live.id)
                        if (to != null && controller.sshNames.add(to, n.name, n.kind) == null) {
                            moved += "${n.name}|${n.kind}"
                        }
                    }
                }
            }
        }
        controller.select(live.id)

        val moveNow = get(move.id) ?: move // take the freshest row.
        return put(moveNow.copy(
            entriesSwapped = true,
            me = oldLabel,
            sshNames = moved,
        ))
    }

}
