package org.zalvotix.admin.health

/** A tidy read of one app's update state. */
data class AppUpdate(val app: String, val current: String?, val available: String?)
