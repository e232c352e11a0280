package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/** Runs `echo "$SSH_CLIENT"` on the server over SSH, which prints the address the connection comes from. */
internal suspend fun BlocksHub.seenFrom(s: Server): RunResult =
    c.ssh.run(SshCall(SshTo.OfServer(s), c.bank.who(s), "sh -s", "echo \"\$SSH_CLIENT\"\n", 15000))
