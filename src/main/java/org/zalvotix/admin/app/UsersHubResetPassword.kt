package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult
import org.zalvotix.admin.platform.SshCall
import org.zalvotix.admin.platform.SshTo

/**
 * Set a new login password. The password goes into chpasswd's stdin only,
 * never into the command line.
 */
internal suspend fun UsersHub.runResetPassword(server: Server, again: CharArray): RunResult = c.ssh.runSecret(
    SshCall(SshTo.OfServer(server), c.bank.who(server), "if [ \"\$(id -u)\" = 0 ]; then chpasswd; else sudo -n chpasswd; fi && echo lp-pw-ok", null, 30000),
    again
)
