package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** Non-rotational disks first. */
fun nonRotationalFirst(disks: List<Encrypt.Disk>): List<Encrypt.Disk> = disks.sortedBy { it.rotational }
