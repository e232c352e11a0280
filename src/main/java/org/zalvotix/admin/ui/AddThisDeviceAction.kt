/*
 * A suspendable action that, when invoked, hands the server and user name to the hub's
 * addThisDevice and returns its optional string.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.model.Server

internal class AddThisDeviceAction(
    private val hub: UsersHub,
    private val server: Server,
    private val name: String,
) : suspend () -> String? {
    override suspend fun invoke(): String? =
        hub.addThisDevice(server, name)
}
