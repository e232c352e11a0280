package org.zalvotix.admin.platform

/** One sign-in grant to show (and revoke). */
class AppGrant(
    val serverId: String,
    val serverName: String,
    val appId: String,
    val appTitle: String
)
