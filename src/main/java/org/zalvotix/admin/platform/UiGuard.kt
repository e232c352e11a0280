package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/** Keeps the drawing thread from waiting on the vault.
 *
 *  Every call passes straight to [inner], except [ask]: that throws while [forbidden] says the
 *  current thread must not block. [forbidden] is asked on every [ask], never cached. */
class UiGuard(
    private val inner: VaultTransport,
    private val forbidden: () -> Boolean,
) : VaultTransport {

    override fun present(): Boolean = inner.present()

    override fun installed(): Boolean = inner.installed()

    override fun startQuietly(): Boolean = inner.startQuietly()

    override fun openAllow(token: String): Boolean = inner.openAllow(token)

    override fun openUnlock(why: String): Boolean = inner.openUnlock(why)

    /**
     * Not guarded. With the default in-place run, [block] runs on the calling thread, so an [ask]
     * inside it still throws there.
     */
    override fun background(block: () -> Unit) = inner.background(block)

    override fun ask(method: String, request: VaultRequest): VaultReply? {
        // Throws IllegalStateException, and nothing is sent to [inner].
        check(!forbidden()) {
            "LibreVault was asked ($method) on the drawing thread: read the kept answer and refresh in the background"
        }
        return inner.ask(method, request)
    }
}
