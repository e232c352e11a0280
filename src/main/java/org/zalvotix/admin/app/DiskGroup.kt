package org.zalvotix.admin.app

/**
 * One group of disk usage: its id, title, total bytes and the parts it is made of.
 */
class DiskGroup(val id: String, val title: String, val bytes: Long, val parts: List<DiskPart>)
