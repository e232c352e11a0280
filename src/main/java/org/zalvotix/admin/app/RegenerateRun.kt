package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Remove the given key line from the server as the given login. */
suspend fun regenerateRun(hub: BankHub, server: Server, who: SshWho, script: String): RunResult =
    hub.c.ssh.run(
        SshCall(SshTo.OfServer(server), who, "sh -s", hub.c.adopt.removeLines(listOf(script)), 40_000),
    )
