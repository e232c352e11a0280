package org.zalvotix.admin.provider

/**
 * What the hardware looks like: cores, RAM, the disks grouped by model, and whether a
 * hardware RAID controller is present.
 */
data class ServerHardware(
    val cores: Int?,
    val ramGb: Long?,
    val disks: List<DiskGroup>,
    val hardwareRaid: Boolean,
)
