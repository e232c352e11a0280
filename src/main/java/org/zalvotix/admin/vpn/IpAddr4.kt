package org.zalvotix.admin.vpn

/**
 * Loose IPv4 shape checks.
 */
internal object IpAddr4 {
    /** A dotted-quad with an optional one- or two-digit mask. */
    fun looksV4(s: String): Boolean = Regex("""\d{1,3}(\.\d{1,3}){3}(/\d{1,2})?""").matches(s.trim())
}
