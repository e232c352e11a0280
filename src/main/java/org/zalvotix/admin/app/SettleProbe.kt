package org.zalvotix.admin.app

import org.zalvotix.admin.model.Reach
import org.zalvotix.admin.model.Server

/** The settle poll's probe of the server. */
internal suspend fun settleProbe(hub: PairHub, server: Server): Reach = hub.probe(server)
