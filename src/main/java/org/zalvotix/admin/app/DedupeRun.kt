package org.zalvotix.admin.app

import org.zalvotix.admin.bank.KeyBank
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Run the dedupe script on the server as the kept login. */
suspend fun dedupeRun(hub: BankHub, server: Server, keep: SshWho): RunResult =
    hub.c.ssh.run(SshCall(SshTo.OfServer(server), keep, "sh -s", KeyBank.DEDUPE, 40_000))
