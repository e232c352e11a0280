package org.zalvotix.admin.app

import org.zalvotix.admin.model.Server

/** Confirm for an app action on a server. */
class AppGate(
    val server: Server,
    val app: String,
    val verdict: Verdict,
    val reasons: List<String>,
    val mailNote: String?,
    /** Called with whether the user confirmed. */
    val go: (Boolean) -> Unit,
)
