package org.zalvotix.admin.server

/** A condition worth surfacing, identified by [id]. */
data class Issue(val id: String, val level: String, val text: String)
