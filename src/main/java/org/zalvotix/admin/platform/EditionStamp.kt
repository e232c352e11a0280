package org.zalvotix.admin.platform

import org.zalvotix.admin.vpn.EditionInfo
import org.zalvotix.admin.vpn.VaultReply
import org.zalvotix.admin.vpn.VaultRequest

/**
 * Wraps a transport so every request carries the edition info from [who].
 * Without that info, requests pass through unchanged.
 */
class EditionStamp(
    private val inner: VaultTransport,
    private val now: () -> Long,
    private val deliberate: () -> Boolean,
    private val saw: (VaultReply, Boolean) -> Unit,
    private val who: () -> Pair<String, String>?
) : VaultTransport {
    override fun ask(method: String, request: VaultRequest): VaultReply? {
        val w = who() ?: return inner.ask(method, request) // no edition info: pass through unchanged
        // Read once, so the stamped request and the saw report carry the same value.
        val clicked = deliberate()
        val stamped = request.copy(edition = EditionInfo(w.first, w.second, clicked))
        val reply = inner.ask(method, stamped)
        // Report every reply, and whether the call was deliberate
        reply?.let { saw(it, clicked) }
        // Only a not-allowed reply that has a token opens the allow flow, and its result is
        // ignored.
        if (reply?.notAllowed == true && reply.allowToken != null) {
            // Open the allow flow with the reply's token; the reply is still returned.
            inner.openAllow(reply.allowToken)
        }
        // A null reply from inner skips both saw and the allow flow.
        return reply
    }
    /**
     * Everything except ask is forwarded without a stamp.
     */
    override fun background(block: () -> Unit) = inner.background(block)
    override fun startQuietly(): Boolean = inner.startQuietly()
    override fun openUnlock(why: String): Boolean = inner.openUnlock(why)
    override fun openAllow(token: String): Boolean = inner.openAllow(token)
    override fun installed(): Boolean = inner.installed()
    override fun present(): Boolean = inner.present()
}
