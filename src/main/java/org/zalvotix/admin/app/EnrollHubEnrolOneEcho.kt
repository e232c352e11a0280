/*
 * Runs one fixed echo command on the server as the given identity, to exercise that SSH login.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * Any exception propagates, and the timeout is 20 seconds.
 */
internal suspend fun EnrollHub.enrolOneEcho(server: Server, mine: SshWho): RunResult =
    c.ssh.run(SshCall(to = SshTo.OfServer(server), who = mine, command = "echo lp-key-ok", stdin = null, timeoutMs = 20_000))
