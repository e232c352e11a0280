package org.zalvotix.admin.status

/** One entry of the top-processes list. */
data class TopProc(val cmd: String, val args: String, val user: String, val pct: Int)
