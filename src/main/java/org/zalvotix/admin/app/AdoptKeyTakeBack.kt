package org.zalvotix.admin.app

import kotlin.Pair
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/** One login that takes exactly the line [body] back out again. */
internal suspend fun AdoptHub.adoptKeyTakeBack(server: Server, body: String): Pair<RunResult?, String?> =
    login(server, removeLines(listOf(body)))
