package org.zalvotix.admin.domains

/** One resource record as answered off the wire. */
class DnsRecord(val name: String, val type: String, val ttl: Int, val data: String)
