package org.zalvotix.admin.vpn

/**
 * Pure rules for the "another VPN blocks me" case.
 *
 * Android lets only one app hold a VPN at a time. This object exists so that
 * rule is testable without the Android framework.
 */
object VpnBlock {
    /** A status message with the name if we have it, otherwise a generic one. */
    fun notice(app: String?, me: String = "ZalvoTix"): String {
        // A null, empty or whitespace-only name falls back to the generic phrase. A real name is
        // trimmed first, so " X " reads as "X".
        val name = app?.trim()?.takeIf { it.isNotEmpty() } ?: "Another VPN app"
        return "$name is on (Android allows one at a time). If it's set to Always-on, " +
            "Android won't let $me start. Turn it off in VPN settings, then try again."
    }

    /** Window for "the system refused us", not a device freeze. */
    const val QUICK_MS = 1_000L

    /**
     * True when an approved VPN failed fast (below [QUICK_MS]) rather than
     * taking a plausible reconnect time.
     */
    fun refusedBySystem(elapsedMs: Long): Boolean =
        elapsedMs in 0 until QUICK_MS
}
