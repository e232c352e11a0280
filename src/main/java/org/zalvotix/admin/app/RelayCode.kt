package org.zalvotix.admin.app

/** An invite code someone has not used. */
class RelayCode(val id: String, val expires: String, val label: String)
