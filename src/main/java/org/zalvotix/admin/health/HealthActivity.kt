package org.zalvotix.admin.health

/** Server activity as reported in the health document. */
class HealthActivity(
    val now: List<ActivityItem>, // genuinely running
    val recent: List<ActivityItem>, // recently finished — the calm-mode settle marker
    val updating: Boolean = false, // an update is in progress
    val updateTo: String? = null, // target version when known
    val updateStarted: Long? = null, // when the update started
)
