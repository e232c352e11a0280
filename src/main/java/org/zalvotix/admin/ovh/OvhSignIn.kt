package org.zalvotix.admin.ovh

import org.zalvotix.admin.platform.TerminalSession

/**
 * Opens OVH's sign-in page in a terminal session.
 *
 * [available] says whether this build can offer that route at all.
 */
interface OvhSignIn {
    /**
     * [inspect] stays off unless a caller passes true.
     */
    fun open(url: String, flow: OvhSignInFlow, inspect: Boolean = false): TerminalSession?
    val available: Boolean
}
