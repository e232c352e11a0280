package org.zalvotix.admin.app

// The inspected disks, with the groups the screen shows.
class DiskInspection(val disks: List<DiskState>) {
    val renewable: List<DiskState> get() = disks.filter { it.renew }
    /**
     * Groups can overlap. untouched never shares a disk with keyFileDisks.
     */
    val keyFileDisks: List<DiskState> get() = disks.filter { it.disk.keyFile != null }
    // No key file and not opened by its password.
    val untouched: List<DiskState> get() = disks.filter { it.disk.keyFile == null && !it.pwOpens }
}
