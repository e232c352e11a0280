package org.zalvotix.admin.oneapp

// What a redeemed owner invite returns: the server to connect to, the person and role,
// this device's id, label and key, and any ids the server was known by before.
class Redeemed(
    val serverId: String, val serverName: String, val serverVersion: String?, val person: String, val personName: String?, val role: String,
    val deviceId: String, val deviceLabel: String, val key: String,
    val needsPassword: Boolean = false,
    val formerIds: List<String> = emptyList(),
)
