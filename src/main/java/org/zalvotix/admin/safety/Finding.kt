package org.zalvotix.admin.safety

/** One thing the audit found, in plain words, with an optional [fix]. */
class Finding(
    val id: String,
    val level: Level,
    val title: String,
    val text: String,
    val fix: String? = null,
    /** The settings page this belongs to, when there is one. */
    val page: String? = null,
)
