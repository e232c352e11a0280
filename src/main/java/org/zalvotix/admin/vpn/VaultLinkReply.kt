package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * The ZalvoTix app's answer to a [VaultLinkRequest]: whether it was done, the error when it
 * wasn't, and the part that answers the request asked (keyring, people or machines); a vault copy's
 * answer carries the standby's [address], [port] and certificate.
 */
@Serializable
data class VaultLinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val keyring: KeyringReply? = null,
    val people: PeopleReply? = null,
    val machines: MachinesReply? = null,
    val where: WhereReply? = null,
    /** The servers the app lists to the vault; withheld while the app is [locked]. */
    val servers: List<VaultLinkServer> = emptyList(),
    val locked: Boolean = false,
    /** Whether the vault may fetch the servers' vault copies by itself. */
    val autoVaults: Boolean = true,
    /** The app's LibreBackup offer: its [link], name, where it comes from and the target device. */
    val link: String? = null,
    val backupName: String? = null,
    val source: String? = null,
    val deviceName: String? = null,
    val address: String? = null,
    val port: Int = 0,
    val certSha256: String? = null,
)
