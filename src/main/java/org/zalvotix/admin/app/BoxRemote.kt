package org.zalvotix.admin.app

/** A remote entry: its index, name, enable flag, last backup time and an optional problem. */
class BoxRemote(
    val index: Int,
    val name: String,
    val enabled: Boolean,
    val lastBackupMs: Long?,
    val problem: String? = null,
)
