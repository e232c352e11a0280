package org.zalvotix.admin.health

/** One alert: a key to tell it apart from others, a title and a body. */
class SecurityAlert(val key: String, val title: String, val body: String)
