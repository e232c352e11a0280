package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Run the cleanup script on the server as the kept login. */
suspend fun confirmCleanupRun(hub: BankHub, server: Server, keep: SshWho, body: String): RunResult =
    hub.c.ssh.run(
        SshCall(SshTo.OfServer(server), keep, "sh -s", UsersHub.removeEverywhere(body), 40_000),
    )
