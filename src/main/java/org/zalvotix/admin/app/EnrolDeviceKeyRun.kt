package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/**
 * The run leg of [AccessHub.enrolDeviceKey]: feeds [addLines] to `sh -s` on the server,
 * signed in with [pem].
 */
internal class EnrolDeviceKeyRun(
    private val hub: AccessHub,
    private val server: Server,
    private val pem: String,
    private val addLines: String
) {
    /**
     * The script goes in on stdin, where `sh -s` reads it, not on the command line. The result is
     * returned unchecked; the timeout is 40 seconds.
     */
    suspend operator fun invoke(): RunResult = hub.c.ssh.run(
        SshCall(
            to = SshTo.OfServer(server),
            who = SshWho.Pem(pem),
            command = "sh -s",
            stdin = addLines,
            timeoutMs = 40_000,
        )
    )
}
