/*
 * Revokes one key line on a server by signing in with the stored key's own secret and piping a
 * generated remove script into the shell.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Removes [body] from the server by feeding the remove script to `sh -s`. */
internal suspend fun AccessHub.revokeByRemoveLines(server: Server, d: ServerKey, body: String): RunResult {
        // The body goes to removeLines as a one-item list, and the call is given a 40-second
        // timeout.
        return c.ssh.run(
            SshCall(
                to = SshTo.OfServer(server),
                who = SshWho.Pem(d.secret),
                command = "sh -s",
                stdin = c.adopt.removeLines(listOf(body)),
                timeoutMs = 40_000,
            )
        )
    }
