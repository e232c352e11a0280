package org.zalvotix.admin.ovh

import org.zalvotix.admin.platform.TerminalSession

/** No built-in sign-in: [available] is false and [open] returns null. */
object NoOvhSignIn : OvhSignIn {
    override val available = false
    /**
     * Ignores url, flow and inspect; every call yields no session.
     */
    override fun open(url: String, flow: OvhSignInFlow, inspect: Boolean): TerminalSession? = null
}
