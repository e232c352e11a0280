/*
 * Pipes the c.adopt.removeLines script to sh -s and logs in with the new key's private PEM,
 * returning any exception inside the Result.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho
import org.zalvotix.admin.ssh.NewSshKey

/** Quitar la línea en el server, entrando con la propia clave nueva. */
internal suspend fun EnrollHub.ensureServerKeyKeyRun(server: Server, key: NewSshKey, text: String): Result<RunResult> =
    runCatching {
        // The text is passed as a one-element list, and the timeout is 40 seconds.
        c.ssh.run(
            SshCall(
                to = SshTo.OfServer(server), who = SshWho.Pem(key.privatePem),
                command = "sh -s", stdin = c.adopt.removeLines(listOf(text)), timeoutMs = 40_000,
            )
        )
    }
