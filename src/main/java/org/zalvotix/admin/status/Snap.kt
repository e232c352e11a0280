package org.zalvotix.admin.status

import org.zalvotix.admin.model.Reach

/** Whole-snap view = reach + SSH mode + optional server status and who kept it busy. */
data class Snap(
    val reach: Reach,
    val status: ServerStatus?,
    val ssh: SshMode,
    val busyFor10Min: Boolean = false,
    val busyBy: String? = null,
)
