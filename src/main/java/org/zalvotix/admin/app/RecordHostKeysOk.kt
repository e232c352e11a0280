package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Checks that [server] can be logged into, using the device identity for it
 *  or the login identity when there is none. */
suspend fun recordHostKeysOk(hub: EnrollHub, server: Server): RunResult {
    val ssh = hub.c.ssh
    // Without a device identity for this server, the login identity is used, so the login check
    // can still run.
    val who = hub.c.deviceIdentity(server) ?: SshWho.Login
    val echo = "echo lp-hostkeys-ok"
    return ssh.run(SshCall(SshTo.OfServer(server), who, echo, null, 20_000))
}
