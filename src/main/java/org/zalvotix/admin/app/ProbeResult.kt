package org.zalvotix.admin.app

/** The result of a probe: whether it was open, the banner received and the time taken. */
class ProbeResult(val open: Boolean, val banner: String, val ms: Long)
