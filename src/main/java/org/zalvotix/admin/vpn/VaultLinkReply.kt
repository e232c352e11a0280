package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * The ZalvoTix app's answer to a [VaultLinkRequest]: whether it was done, the error when it
 * wasn't, and the part that answers the request asked (keyring, people or machines).
 */
@Serializable
data class VaultLinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val keyring: KeyringReply? = null,
    val people: PeopleReply? = null,
    val machines: MachinesReply? = null,
    val where: WhereReply? = null,
)
