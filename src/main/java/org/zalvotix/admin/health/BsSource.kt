/*
 * Holds one named source's reported state as read-only values, with no logic of its own; many
 * fields are nullable and may be absent.
 */
package org.zalvotix.admin.health

/**
 * Only serverId and movedTo have defaults, so every other value must be passed when constructing.
 */
class BsSource(
    val name: String,
    val state: String,
    val ok: Boolean,
    val lastBackupMs: Long?,
    val ageHours: Double?,
    val sizeBytes: Long?,
    val quota: BsQuota?,
    val scheduleEnabled: Boolean,
    val scheduleTime: String?,
    val nextMs: Long?,
    val paused: Boolean,
    val running: Boolean,
    val queued: Boolean,
    val drill: BsDrill?,
    val drillRunning: Boolean,
    val drillRequested: Boolean,
    val address: String?,
    val lpVersion: String?,
    val note: String?,
    val pendingApproval: Boolean,
    val alerts: List<BsAlert>,
    val serverId: String? = null,
    val movedTo: String? = null,
)
