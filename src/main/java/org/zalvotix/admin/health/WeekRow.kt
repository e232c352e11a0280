package org.zalvotix.admin.health

/** One server's week. */
class WeekRow(
    val name: String,
    val uptimePct: Double?,
    val updates: Int,
    val backupLate: Boolean,
    val downNow: Int,
)
