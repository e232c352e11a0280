package org.zalvotix.admin.app

// What a server holds: its apps and their size, the VPN, paired devices and domains.
class MoveCheck(val apps: Int, val bytes: Long, val appNames: List<String>, val vpnOn: Boolean, val devices: Int, val domains: List<Pair<String, String?>>)
