package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Remove the confirmed old key line from the server. */
suspend fun confirmRemovalRun(
    hub: BankHub,
    server: Server,
    pem: SshWho.Pem,
    removal: OldKeyRemoval,
): RunResult =
    hub.c.ssh.run(
        SshCall(SshTo.OfServer(server), pem, "sh -s", hub.c.adopt.removeLines(listOf(removal.body)), 40_000),
    )
