/*
 * Turns off app updates: checks return false, nothing is offered, install returns null and later
 * does nothing.
 */
package org.zalvotix.admin.platform

/** No app updates on this platform. */
object NoUpdates : AppUpdates {
    override val available = false
    override var auto: Boolean? = null
    override val lastCheck = 0L
    override fun check() = false
    override fun offer(): Pair<String, String>? = null
    override fun install(progress: (Float) -> Unit): String? = null
    override fun later() {}
}
