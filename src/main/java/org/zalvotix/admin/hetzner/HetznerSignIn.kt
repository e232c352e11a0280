package org.zalvotix.admin.hetzner

import org.zalvotix.admin.platform.TerminalSession

/**
 * Opens the token page for a [HetznerTokenFlow]. Each platform provides its
 * own implementation and reports whether it is currently [available].
 */
interface HetznerSignIn {
    /**
     * Each platform reports this itself; the interface describes it as current availability.
     */
    val available: Boolean

    /** [inspect] runs the sign-in in an inspection mode. */
    fun open(url: String, flow: HetznerTokenFlow, inspect: Boolean = false): TerminalSession?
}
