package org.zalvotix.admin.app

/** One machine that refused a login. */
class Refusal(
    val hostId: String,
    val company: String,
    val message: String,
    val ipOff: Boolean,
)
