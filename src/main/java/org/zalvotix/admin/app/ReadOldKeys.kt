package org.zalvotix.admin.app

import kotlin.Pair
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.platform.RunResult

/** Read what's in authorized_keys now, in one login; a missing file reads as empty. */
internal suspend fun AdoptHub.readOldKeys(server: Server): Pair<RunResult?, String?> =
    login(server, "cat \"\$HOME/.ssh/authorized_keys\" 2>/dev/null; true")
