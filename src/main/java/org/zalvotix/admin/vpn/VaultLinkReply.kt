package org.zalvotix.admin.vpn

import kotlinx.serialization.Serializable

/**
 * The admin app's answer to a vault link request. Every field has a default, so missing keys
 * still decode, and an absent ok reads as false.
 */
@Serializable
data class VaultLinkReply(
    val ok: Boolean = false,
    val error: String? = null,
    val people: PeopleReply? = null,
    val keyring: KeyringReply? = null,
    val machines: MachinesReply? = null,
    val where: WhereReply? = null,
)
