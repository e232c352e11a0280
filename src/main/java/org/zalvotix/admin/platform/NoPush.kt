package org.zalvotix.admin.platform

/**
 * Not wired on this platform: there is no device to register.
 */
object NoPush : PushControl {
    override val available = false
    /**
     * A written value is kept in this field, but no device is registered.
     */
    override var enabled = false
    override fun states(): Map<String, String> = emptyMap()
    /**
     * Does nothing, so states stays empty.
     */
    override fun refresh() {}
}
