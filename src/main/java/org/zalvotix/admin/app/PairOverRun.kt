package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Runs `zalvotix app pair --json` on [server] under a 60 s remote `timeout`,
 *  with stdin and stderr detached, prefixed by [sudo]. */
suspend fun pairOverRun(hub: EnrollHub, server: Server, who: SshWho, sudo: String): RunResult =
    hub.c.ssh.run(
        SshCall(
            SshTo.OfServer(server), who,
            "${sudo}timeout 60 zalvotix app pair --json </dev/null 2>/dev/null",
            null, 70_000,
        )
    )
