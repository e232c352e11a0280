package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/** Probe the server once, catching any failure into the result. */
suspend fun PairHub.awaitUnlockProbe(now: Server): Result<Reach> = runCatching { probe(now) }
