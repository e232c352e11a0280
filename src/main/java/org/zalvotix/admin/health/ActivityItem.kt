package org.zalvotix.admin.health

/** One finished repair, with the services it touched. */
data class ActivityItem(val kind: String, val label: String, val apps: Set<String>, val finishedAt: Long?)
