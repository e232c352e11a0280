package org.zalvotix.admin.app

import org.zalvotix.admin.server.Encrypt

/** Orders disks by device name. */
fun disksByDevName(disks: List<Encrypt.Disk>): List<Encrypt.Disk> = disks.sortedBy { it.dev }
