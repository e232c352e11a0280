/*
 * Pipes the add script to sh -s on the server as the caller-chosen identity, with a 40-second
 * timeout.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * Exceptions here propagate to the caller instead of being wrapped.
 */
internal suspend fun EnrollHub.ensureServerKeyRun(server: Server, who: SshWho, add: String): RunResult =
    c.ssh.run(
        SshCall(
            to = SshTo.OfServer(server), who = who,
            command = "sh -s", stdin = add, timeoutMs = 40_000,
        )
    )
