package org.zalvotix.admin.health

/**
 * One thing worth a system-tray message. [key] identifies it: the same key means the same alert.
 */
class HealthAlert(
    val key: String,
    val kind: String,
    val title: String,
    val body: String,
    /** The component to restart when they tap Restart, null when there's nothing to restart. */
    val restart: String? = null,
)
