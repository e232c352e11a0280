package org.zalvotix.admin.app

/** An app a person can be invited to on a server: its id and the name shown for it. */
data class InviteApp(val id: String, val title: String)
