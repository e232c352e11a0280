package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Signs in to the server, read-only when asked.
private suspend fun Controller.pollStatusSignedIn(
    server: Server,
    readOnly: Boolean,
) = ssh.signIn(server, readOnly)
