package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.vpn.VpnDevice

/**
 * Refresh the key of the kept device. Returns null on success or an error message.
 */
suspend fun refreshKeyFor(controller: Controller, kept: VpnDevice?): String? {
    // Callers must pass a non-null device; null throws NullPointerException here.
    return controller.keyRefresh.refresh(kept!!)
}
