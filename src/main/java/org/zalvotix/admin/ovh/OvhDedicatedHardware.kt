package org.zalvotix.admin.ovh

/**
 * Hardware di un server dedicato. Struttura annidata:
 * i dischi sono raggruppati in [diskGroups].
 */
data class OvhDedicatedHardware(
    val cores: Int?,
    val threads: Int?,
    val processors: Int?,
    val cpuName: String?,
    val ramGb: Long?,
    val bootMode: String?,
    val description: String?,
    val diskGroups: List<OvhDiskGroup>
) {
    /** true se almeno un gruppo di dischi ha un controller RAID. */
    val hardwareRaid: Boolean get() = diskGroups.any { !it.raidController.isNullOrBlank() }
    /**
     * Total disks across all groups, e.g. groups of 2 and 4 give 6; an empty list gives 0.
     */
    val diskCount: Int get() = diskGroups.sumOf { it.count }
}
