package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** Non-rotational disks first, then the largest first. */
fun nonRotationalThenLargest(disks: List<Encrypt.Disk>): List<Encrypt.Disk> =
    disks.sortedWith(compareBy<Encrypt.Disk> { it.rotational }.thenByDescending { it.bytes })
