package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

/** Ejecutar el script `add` en el servidor, entrando con la clave guardada del servidor. */
internal suspend fun EnrollHub.enrolOneRun(server: Server, key: ServerKey, add: String): RunResult =
    c.ssh.run(
        SshCall(
            to = SshTo.OfServer(server),
            who = SshWho.Pem(key.secret),
            command = "sh -s",
            stdin = add,
            timeoutMs = 40_000,
        )
    )
