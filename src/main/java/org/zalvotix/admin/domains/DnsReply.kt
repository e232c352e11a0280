package org.zalvotix.admin.domains

/** A parsed reply: the rcode, the AA bit (an authoritative server answered), the TC bit
 *  (the reply was truncated) and the answer records. */
internal class DnsReply(
    val rcode: Int,
    val authoritative: Boolean,
    val truncated: Boolean,
    val answers: List<DnsRecord>)
