package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.SshWho

// Runs the status call as `own`, or, when none is given, as the read-only
// or the login key depending on `readOnly`.
internal suspend fun Controller.pollStatusRun(
    server: Server,
    remote: String,
    readOnly: Boolean,
    full: Boolean,
    own: SshWho?,
) = ssh.run(
    Controller.pollStatusCallAs(
        server,
        remote,
        readOnly,
        this,
        full,
        own ?: if (readOnly) SshWho.ReadOnly else SshWho.Login,
    ),
)
