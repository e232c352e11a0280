package org.zalvotix.admin.hetzner

import org.zalvotix.admin.platform.TerminalSession

/** A sign-in that is never available and opens nothing. */
object NoHetznerSignIn : HetznerSignIn {
    override val available: Boolean = false
    /**
     * Opens no session for any url.
     */
    override fun open(url: String, flow: HetznerTokenFlow, inspect: Boolean): TerminalSession? = null
}
