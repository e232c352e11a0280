package org.zalvotix.admin.provider

/**
 * What you need to sign into the rescue system from a terminal.
 */
class RescueLogin(val ip: String, val port: Int, val user: String, val password: CharArray)
