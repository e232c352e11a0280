package org.zalvotix.admin.app

import org.zalvotix.admin.domains.Applied
import org.zalvotix.admin.domains.DnsEngine

/** Undo on the engine for the domain. */
internal suspend fun undoApplied(engine: DnsEngine, d: String): Applied =
    engine.undo(d)
