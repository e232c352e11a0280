package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** This device's public key, the line that is removed from the server. */
internal fun AccessHub.revokeBody() = c.enroll.devicePublic(false)

/** Runs the revoke command for [fingerprint] on the server, signed in with the key's secret. */
internal suspend fun AccessHub.revokeFingerprint(server: Server, d: ServerKey, fingerprint: String): RunResult =
        c.ssh.run(
            SshCall(
                to = SshTo.OfServer(server),
                who = SshWho.Pem(d.secret),
                command = revokeCommand(fingerprint),
                stdin = null,
                timeoutMs = 40_000,
            )
        )
