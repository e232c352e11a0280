/*
 * Runs the script from UsersHub.removeEverywhere(text) on the server, logging in with the stored
 * key's secret.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * A null result means the SSH call threw, while a returned RunResult may still report a failed
 * command.
 */
internal suspend fun EnrollHub.enrolOneOff(server: Server, key: ServerKey, text: String): RunResult? =
    runCatching {
        c.ssh.run(
            SshCall(
                to = SshTo.OfServer(server), who = SshWho.Pem(key.secret),
                command = "sh -s", stdin = UsersHub.removeEverywhere(text), timeoutMs = 40_000,
            )
        )
    }.getOrNull()
