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
    val address: String? = null,
    val port: Int = 0,
    val certSha256: String? = null,
)
