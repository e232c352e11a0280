package org.zalvotix.admin.provider

/** A number of identical disks: how many, their size and their kind. */
data class DiskGroup(val count: Int, val sizeGb: Long?, val kind: String?)
