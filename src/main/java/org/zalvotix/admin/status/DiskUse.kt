package org.zalvotix.admin.status

/** Per-mount disk usage. */
data class DiskUse(val mount: String, val pct: Int, val sizeKb: Long, val usedKb: Long)
