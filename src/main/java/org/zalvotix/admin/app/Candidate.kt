package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** A server that may be chosen, whether it is usable, how it is reached, and why not when it isn't. */
class Candidate(
    val server: Server,
    val ok: Boolean,
    val via: String,
    val why: String? = null,
)
