package org.zalvotix.admin.app

/** One part of the key a restorer needs, with its size in bytes. */
class DiskPart(val id: String, val title: String, val bytes: Long)
