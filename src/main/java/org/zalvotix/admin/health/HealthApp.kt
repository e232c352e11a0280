package org.zalvotix.admin.health

/** One bundle from `apps[]`, reduced to its container states. */
class HealthApp(
    val id: String,
    /** The overall state, such as `running`, `stopped`, `unhealthy` or `restarting`. */
    val state: String,
    val health: String,
    val total: Int,
    val running: Int,
    val unhealthy: Int,
    /** Why it's down, when status says. */
    val reason: String? = null,
    /** Whether restarting will help, when status says. */
    val restartHelps: Boolean? = null,
    /** The component this one is waiting for, if any. */
    val waitingFor: String? = null,
    /** Since when it's been down. */
    val since: Long? = null,
) {
    /** Stopped, unhealthy or stuck restarting. */
    val down: Boolean get() = state == "stopped" || state == "unhealthy" || state == "restarting"
}
