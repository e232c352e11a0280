/*
 * A suspendable action that calls the hub's setLocked for the named user on a server with false as
 * the locked flag, returning its result.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

internal class UnlockServerUserAction(
    private val hub: UsersHub,
    private val server: Server,
    private val name: String,
) : suspend () -> String? {
    override suspend fun invoke(): String? =
        hub.setLocked(server, name, false)
}
