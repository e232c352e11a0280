package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Net facts for a server: whether any of its known addresses answers
 *  from this device (null when there is none to try), and whether the
 *  internet is reachable. */
internal suspend fun GetBackInHub.lookFacts(srv: Server): BackInFacts {
    // VPN addresses are skipped, and panel hosts are tried on port 443.
    val candidates = srv.paired?.addresses.orEmpty().filterNot { PairHub.isVpnAddress(it) }
            .mapNotNull { hostPort(it) } +
            srv.paired?.panelHosts.orEmpty().map { it to 443 }
    // The plain host is a fallback only for an unpaired server.
    val fallback = if (srv.host.isBlank() || srv.paired != null) null else srv.host
    val targets = (candidates + listOfNotNull(fallback?.let { it to srv.sshPort })).distinct()
    // A connect error counts as no answer. No targets gives null.
    val reach = targets.takeIf { it.isNotEmpty() }?.any { (h, p) -> runCatching { c.p.net.tcpOpen(h, p, 3_000) }.getOrDefault(false) }
    val online = c.p.connectedNow()
    return BackInFacts(reach, online, c.p.now())
}
