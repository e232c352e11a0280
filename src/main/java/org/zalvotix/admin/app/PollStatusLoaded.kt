package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// Whether the key for this server could be loaded; any failure answers false.
private suspend fun Controller.pollStatusLoaded(server: Server): Boolean =
    try { keys.load(server) } catch (_: Throwable) { false }
