package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

// One-off check of a single server.
internal class CheckOne(
    private val controller: Controller,
    private val server: Server,
) {
    /**
     * Passes false to checkNow for just this one server.
     */
    suspend operator fun invoke() { controller.checkNow(server, false) }
}
