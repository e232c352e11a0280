package org.zalvotix.admin.bank

import org.zalvotix.admin.model.EnrolledDevice
import org.zalvotix.admin.model.Server

/** Where a key came from: the row's title, its subtitle, and (when known) its purpose line. */
class KeyOrigin(
    val title: String,
    /** The thing the key belongs to — shown on the row's second line. Null when we can't say. */
    val belongsTo: String?,
    /** The purpose line: what signing in with this key does. */
    val purpose: String?,
    /** When the comment names a server we know, that server — the row links to it. */
    val server: Server? = null,
    /** When the comment names an enrolled device, that device — linked to settings. */
    val device: EnrolledDevice? = null,
    /** How certain we are. */
    val known: Boolean = true,
)
