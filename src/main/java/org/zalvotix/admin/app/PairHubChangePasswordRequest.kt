package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server
import org.zalvotix.admin.oneapp.AppResult

/** Ask the server to change the password from the current one to the new one. */
suspend fun PairHub.changePasswordRequest(server: Server, current: String, newPassword: String): AppResult<Unit> =
    onServer(server) { url, token, extra -> api.changePassword(url, token, current, newPassword, extra) }
