package org.zalvotix.admin.app

/** What is filling this box's drive, as the admin reads it, split into groups. */
class DiskUsage(
    val totalBytes: Long, val usedBytes: Long, val freeBytes: Long, val usedPercent: Int,
    val groups: List<DiskGroup>,
    /** Whether automatic cleanup is on, and the drive level at which it kicks in. */
    val autoOn: Boolean, val autoPercent: Int
)
