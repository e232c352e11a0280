package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo
import org.zalvotix.admin.platform.SshWho

// Runs the command on the server, logging in with the given password.
internal class AddDeviceKeyWithPasswordRun(
    private val controller: Controller,
    private val server: Server,
    private val password: CharArray,
    private val cmd: String,
) {
    /**
     * The password array is handed on as is, without a copy. The null slot and the 25-second limit
     * (25_000 ms) are the same on every call.
     */
    suspend operator fun invoke(): RunResult =
        controller.ssh.run(
            SshCall(
                SshTo.OfServer(server),
                SshWho.Password(password),
                cmd,
                null,
                25_000, // timeout in milliseconds
            )
        )
}
