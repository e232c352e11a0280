/*
 * Asks the given server for its peopleLeft list through onServer and returns onServer's result
 * unchanged.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

internal suspend fun PairHub.loadAppPeopleLeft(server: Server) =
    onServer(server) { a, p, h -> api.peopleLeft(a, p, h) }
