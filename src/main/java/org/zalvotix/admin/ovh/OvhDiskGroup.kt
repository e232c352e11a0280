package org.zalvotix.admin.ovh

/** Un gruppo di dischi del server dedicato. */
data class OvhDiskGroup(
    val groupId: Int,
    val count: Int,
    val sizeGb: Long?,
    val kind: String?,
    val raidController: String?,
    val defaultRaid: String?,
    val description: String?
)
