/*
 * Requests a device link for a server from the hub and hands it to the controller; a null link
 * ends silently.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server

suspend fun sendDeviceLink(
    hub: BackupServerHub,
    server: Server,
    person: BsPerson,
    listed: List<BsPerson>,
    controller: Controller,
) {
    // An empty listed means no on-behalf person is sent.
    val onBehalf: BsPerson? = if (listed.isEmpty()) null else person
    val qr = hub.makeDeviceLink(server, onBehalf) ?: return
    controller.say(qr, true)
}
