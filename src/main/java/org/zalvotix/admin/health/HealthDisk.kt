/*
 * Carries one mount's disk usage: percent used, plus total and free bytes.
 */
package org.zalvotix.admin.health

class HealthDisk(
    val mount: String,
    val usedPct: Double,
    val totalBytes: Long,
    val freeBytes: Long,
)
