/*
 * Holds a server's id, name, optional version, optional VPN and SSH data, SSH address and panel
 * list.
 */
package org.zalvotix.admin.oneapp

class BackupRedeemed(
    val serverId: String,
    val serverName: String,
    val serverVersion: String?,
    val vpn: InviteVpn?,
    val ssh: RedeemedSsh?,
    val sshAddress: String?,
    val panels: List<String>,
)
