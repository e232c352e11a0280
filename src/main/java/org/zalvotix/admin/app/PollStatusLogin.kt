package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

// Runs the status call as the login key.
internal suspend fun Controller.pollStatusLogin(
    server: Server,
    remote: String,
    readOnly: Boolean,
    full: Boolean,
) = ssh.run(Controller.pollStatusCallAs(server, remote, readOnly, this, full, SshWho.Login))
