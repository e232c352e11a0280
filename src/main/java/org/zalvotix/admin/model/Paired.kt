package org.zalvotix.admin.model

import kotlinx.serialization.Serializable
import org.zalvotix.admin.vpn.DnsScope
import org.zalvotix.admin.vpn.PublicAddresses

/** A server this phone is paired with. */
@Serializable
data class Paired(
    val serverId: String,
    val addresses: List<String> = emptyList(),
    val pins: Map<String, String> = emptyMap(),
    val deviceId: String,
    // "admin" or "member"
    val role: String = "member",
    val person: String = "",
    val personName: String? = null,
    val sections: List<String> = emptyList(),
    val panelUrl: String? = null,
    val version: String? = null,
    val updateAvailable: Boolean? = null,
    val unlockPorts: List<Int> = emptyList(),
    val unlockFingerprints: List<String> = emptyList(),
    val sshPort: Int? = null,
    val phoneApps: List<org.zalvotix.admin.model.PhoneApp> = emptyList(),
    val theme: ServerTheme? = null,
    val seamlessDomain: Boolean = false,
    val panelHosts: List<String> = emptyList(),
    val appApiOnHostname: Boolean = false,
    val diskUnlock: Boolean? = null,
    val keyInUnlock: Boolean? = null,
    val logins: List<String> = emptyList(),
    val rootAvailable: Boolean = false,
    val publicAddresses: PublicAddresses? = null,
    val vaultPort: Int? = null,
    val vaultHttps: Boolean = false,
    val dnsScope: DnsScope? = null,
    val appsPrivate: Boolean? = null,
    val needsPassword: Boolean = false,
    val vaultLoginPending: Boolean = false,
    val autheliaUrl: String? = null,
    val formerIds: List<String> = emptyList(),
    val keyringKept: Boolean = false,
    val keyringAt: String? = null,
    val keyringChecked: Boolean = false,
    val ownKeyring: Boolean = false,
    val vaultAsks: Int = 0,
    val remoteBackup: Boolean = false,
    val remoteBackupAt: String? = null,
    val backupServerId: String? = null,
    // The address that answered last; null when it is to be found again.
    val lastWay: String? = null,
) {
    /** Whether this pairing's role is anything other than admin. */
    val isMember: Boolean get() = role != "admin"
}
