package org.zalvotix.admin.app

/** One user action on one server. */
class UserAction(val serverId: String, val user: String, val kind: String, val fp: String? = null)
