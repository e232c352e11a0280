package org.zalvotix.admin.vpn

import org.zalvotix.admin.brand.Brand

/** Small decisions around VPN work, kept pure so they're testable without a device. */
object VpnWork {
    /** Is anything kept after a server answered? Handed-over devices count on their own; otherwise the returned
     *  bundle must be neither blank nor an empty JSON list. */
    fun anyKept(readyJson: String?, handedOver: Int): Boolean =
        handedOver > 0 || (!readyJson.isNullOrBlank() && readyJson.trim() != "[]")

    /** True when something is already running. */
    fun mayTakeSlot(running: List<NetSpec>): Boolean = running.isNotEmpty()

    /** Whether an app-op mode allows: mode 0 → true, any other → false, unknown → null. */
    fun allowedBy(opMode: Int?): Boolean? = opMode?.let { it == 0 }

    /** The application name for a package: `LibreVPN` for the VPN app, the brand's name otherwise. */
    fun appName(pkg: String) = if (pkg == VpnControl.VPN_PKG) "LibreVPN" else Brand.name

}
