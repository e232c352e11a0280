package org.zalvotix.admin.status

/** Something about a server worth telling the user: its [kind], a [title] and the words under it. */
class Alert(val kind: AlertKind, val title: String, val body: String)
