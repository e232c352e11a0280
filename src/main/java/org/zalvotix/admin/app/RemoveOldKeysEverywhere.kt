package org.zalvotix.admin.app

import kotlin.Pair
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/** Remove the lines [body] everywhere, in one login. */
internal suspend fun AdoptHub.removeOldKeysEverywhere(server: Server, body: String): Pair<RunResult?, String?> =
    login(server, UsersHub.removeEverywhere(body))
