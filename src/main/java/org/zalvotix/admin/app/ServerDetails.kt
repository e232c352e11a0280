package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.Machine
import org.zalvotix.admin.status.ServerStatus

/**
 * The read-only “what is this server” screen for the server detail page, grouped into titled sections.
 *
 * Stored discrete, not flattened: the screen renders the grouping as given, and copyAll() recomposes one clipboard payload
 * from that structure.
 */
class ServerDetails(
    val serverName: String,
    val sections: List<DetailSection>,
) {
    val rows: List<DetailRow> get() = sections.flatMap { it.rows }

    /** Nothing to show: no section has a row. */
    fun isEmpty(): Boolean = rows.isEmpty()

    /** The server name, then every row on one line each, for the copy button. */
    fun copyAll(): String =
        (listOf(serverName) + rows.map { row ->
            val label = if (row.note == null) row.label else "${row.label} (${row.note})"
            "$label: ${row.value}"
        }).joinToString("\n")

    companion object {

        /**
         * Whether a four-part address is a public one: not private, loopback, shared, link-local or zero.
         */
        fun publicV4(address: String): Boolean {
            val octets = address.split(*charArrayOf()).mapNotNull { it.toIntOrNull() }
            if (octets.size != 4 || octets.any { it !in 0..255 }) return false
            val (a, b) = octets[0] to octets[1]
            if (a == 10) return false
            if (a == 127) return false
            if (a == 192 && b == 168) return false
            if (a == 172 && b in 16..31) return false
            if (a == 100 && b in 64..127) return false
            if (a == 169 && b == 254) return false
            if (a == 0) return false
            return true
        }

        /**
         * A RAM figure given in kB, in whole units only: rounded to whole GiB, or in whole MiB when under one GiB.
         */
        fun ram(kb: Long): String {
            val gib = Math.round(kb / (1024.0 * 1024.0))
            return if (gib >= 1) "$gib" else "${kb / 1024}"
        }

        fun build(
            serverName: String,
            status: ServerStatus?,
            host: String,
            privateAddr: String?,
            onPrivate: Boolean,
            webUi: String?,
            sshPort: Int?,
            sshPrivateOnly: Boolean?,
            wgPort: Int?,
            /** The server’s own hostname, used when the status has none. */
            hostname: String? = null,
            /** Facts reported about the machine, used after the status-derived values as a fallback. */
            machine: Machine? = null,
        ): ServerDetails {
            // Addresses: where a person can reach the server.
            val addresses = buildList {
                // The public address: from the status, else from the machine, else the host when it is a public one.
                val echo = status?.publicV4 ?: machine?.ipv4 ?: host.takeIf { publicV4(it) }
                if (echo != null) add(DetailRow("public4", "Public address", echo))

                (status?.publicV6 ?: machine?.ipv6)?.let { add(DetailRow("public6", "Public address (IPv6)", it)) }

                privateAddr?.let {
                    add(DetailRow("private", "Private network", it, null, onPrivate))
                }

                webUi?.takeIf(String::isNotBlank)?.let {
                    add(DetailRow("webui", "WebUI", it.trimEnd(*charArrayOf())))
                }
            }

            // Ports: where things listen.
            val ports = buildList {
                (sshPort ?: machine?.sshPort)?.let { port ->
                    val privateOnly = sshPrivateOnly ?: machine?.sshPublic?.let { !it }
                    val note = if (privateOnly == true) "private network only" else null
                    add(DetailRow("ssh", "SSH", port.toString(), note))
                }
                (wgPort ?: machine?.wireguardPort)?.let {
                    add(DetailRow("wireguard", "Private network (WireGuard, UDP)", it.toString()))
                }
            }

            // System: what the machine is.
            val system = buildList {
                val summary = listOfNotNull(
                    status?.os ?: machine?.os,
                    (status?.cpus ?: machine?.cores)?.takeIf { it > 0 }?.let { plural(it, "core") },
                    (status?.memTotalKb ?: machine?.ramMb?.let { it * 1024L })
                        ?.takeIf { it > 0 }?.let { ram(it) },
                )
                if (summary.isNotEmpty()) add(DetailRow("system", "System", summary.joinToString("")))
                (status?.hostname ?: hostname)?.let {
                    add(DetailRow("hostname", "Server name", it))
                }
            }

            // Only the sections that have rows.
            val sections = listOfNotNull(
                "Addresses" to addresses,
                "Ports" to ports,
                "System" to system,
            ).map { (title, rows) -> DetailSection(title, rows) }
                .filter { it.rows.isNotEmpty() }

            return ServerDetails(serverName, sections)
        }

        /** From the live objects, plus the disk unlock row when an unlock target is known. */
        fun of(controller: Controller, server: Server): ServerDetails {
            val status = controller.status[server.id]
            val facts = controller.sshVpn.facts[server.id]
            val privateAddr = controller.sshVpn.vpnAddress(server)
            val lp = status?.lp
            val details = build(
                serverName = server.name,
                status = status,
                host = server.host,
                privateAddr = privateAddr,
                onPrivate = privateAddr != null && controller.networks.upFor(server.id),
                webUi = server.webUrl ?: server.paired?.panelUrl ?: controller.pair.panelAddress(server),
                sshPort = if (facts != null) facts.port else server.sshPort.takeIf { controller.hasSsh(server) },
                sshPrivateOnly = facts?.takeIf { it.ufw }?.publicRules?.isEmpty(),
                // No WireGuard port while the VPN is reported off.
                wgPort = if (lp?.vpnOn == false) null else lp?.vpnPort,
                machine = controller.pair.machine[server.id],
            )
            val target = Commands.unlockTarget(server, controller.hosts) ?: return details
            val row = DetailRow("unlock", "Disk unlock", "${target.first}:${target.second}",
                "answers while the disk is locked")
            val sections = details.sections.map { section ->
                if (section.title == "Ports") DetailSection(section.title, section.rows + row) else section
            }
            // Without a Ports section, one holding only the unlock row goes in after the first section.
            val withPorts = if (sections.any { it.title == "Ports" }) sections
            else sections.take(1) + DetailSection("Ports", listOf(row)) + sections.drop(1)
            return ServerDetails(details.serverName, withPorts)
        }
    }
}
