package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult
import org.zalvotix.admin.oneapp.SshGrant

/** Publish this phone's SSH key line on the server and return the server's grant for it. */
suspend fun PairHub.addPhoneKeyRequest(server: Server, line: String): AppResult<SshGrant> =
    onServer(server) { url, token, extra -> api.sshKey(url, token, line, extra) }
