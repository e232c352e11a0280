package org.zalvotix.admin.health

/** One entry of the `system` half of the doc. */
class HealthService(
    val id: String,
    val name: String,
    val installed: Boolean,
    /** Such as `running`, `stopped`, `unhealthy` or `restarting`. */
    val state: String,
    val bans: Int?,
    val alerts24h: Int?,
) {
    /**
     * This is not the inverse of [down]: it ignores [installed], and other states are neither up
     * nor down.
     */
    val up: Boolean get() = state == "running"

    /** Installed and stopped, unhealthy or restarting. */
    val down: Boolean get() = installed && (state == "stopped" || state == "unhealthy" || state == "restarting")
}
