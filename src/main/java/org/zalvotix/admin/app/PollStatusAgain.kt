package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

// Runs the status call again as the given key.
private suspend fun Controller.pollStatusAgain(
    who: SshWho,
    server: Server,
    remote: String,
    readOnly: Boolean,
    full: Boolean,
) = ssh.run(Controller.pollStatusCallAs(server, remote, readOnly, this, full, who))
