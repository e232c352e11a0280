package org.zalvotix.admin.domains

/**
 * A named host/DNS failure with a message meant for the user.
 * [code] is 0 unless one is given.
 */
class DnsException(
    message: String,
    val code: Int = 0,
    val link: String? = null,
    val addressRefused: Boolean = false,
    val uncertain: Boolean = false,
    val needsDomain: Boolean = false,
    val said: String? = null,
) : Exception(message)
