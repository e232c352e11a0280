package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Generate a fresh key for the named device; whether a kept device exists is passed along.
 */
suspend fun newKeyFor(controller: Controller, server: Server, name: String, platform: String, kept: VpnDevice?): String? {
    // Only whether a kept device exists is forwarded, not the device itself.
    return controller.devices.newKey(server, name, platform, kept != null)
}
