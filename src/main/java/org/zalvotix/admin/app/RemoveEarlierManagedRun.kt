package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.server.AuthorizedKeys

/** Removes earlier managed authorized_keys lines on [server] by piping the
 *  [AuthorizedKeys.removeOldManaged] script into `sh -s`; null on any failure. */
suspend fun removeEarlierManagedRun(
    hub: EnrollHub,
    server: Server,
    who: SshWho,
    line: String,
    body: String,
): RunResult? =
    try {
        // The script goes to `sh -s` on stdin, which keeps line and body out of the remote command
        // string. A null return means the outcome is unknown, not that nothing was removed.
        hub.c.ssh.run(
            SshCall(
                SshTo.OfServer(server),
                who,
                "sh -s",
                AuthorizedKeys.removeOldManaged(line, body),
                40_000,
            )
        )
    } catch (e: Throwable) {
        // Best effort: any failure yields null.
        null
    }
