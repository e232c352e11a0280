package org.zalvotix.admin.app

// One network row.
class NetRow(
    val id: String,
    val kind: NetKind,
    val title: String,
    val serverId: String?,
    val range: String,
    val endpoint: String?,
    val address: String,
    val full: Boolean,
    val source: String,
    // The DNS server of this network, if any.
    val dnsServer: String?,
    // The peer this row reaches, if any.
    val peerName: String? = null
) { val ofServer get() = serverId != null }
