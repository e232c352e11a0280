package org.zalvotix.admin.status

/** One notification to raise: its kind, title and body. */
data class Alert(val kind: AlertKind, val title: String, val body: String)
