package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** Orders disks by device name. */
fun rentedPrepDisksSortedBy1(disks: List<Encrypt.Disk>): List<Encrypt.Disk> = disks.sortedBy { it.dev }
