/*
 * Trusts the server's host keys for its host and privateHost, then with enroll. Failures in either
 * step are swallowed so that the other step still runs.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

internal fun PairHub.pinHostKeys(server: Server) {
    // Skips the whole step when there are no keys or no host. Below, a blank privateHost is
    // dropped, and a privateHost equal to host is trusted only once.
    if (server.hostKeys.isEmpty() || server.host.isBlank()) return
    runCatching {
        listOf(server.host, server.privateHost)
            .filter { it.isNotBlank() }
            .distinct()
            .forEach { controller.ssh.trustHostKeys(it, server.sshPort, server.hostKeys) }
    }
    runCatching { controller.enroll.trustKnownHostKeys(server) }
}
