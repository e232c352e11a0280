/*
 * Builds the same c.adopt.removeLines script as ensureServerKeyKeyRun, but logs in with a
 * caller-chosen identity.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * Failures, including thrown SSH errors, come back as Result.failure.
 */
internal suspend fun EnrollHub.ensureServerKeyWayRun(server: Server, who: SshWho, text: String): Result<RunResult> =
    runCatching {
        c.ssh.run(
            SshCall(
                to = SshTo.OfServer(server), who = who,
                command = "sh -s", stdin = c.adopt.removeLines(listOf(text)), timeoutMs = 40_000,
            )
        )
    }
