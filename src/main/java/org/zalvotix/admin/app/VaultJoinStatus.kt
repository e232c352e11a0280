package org.zalvotix.admin.app

/** What a server reports about joining its Vaultwarden into the LibreVault server. */
class VaultJoinStatus(
    val state: String,
    val reason: String,
    val email: String,
    val vaultwardenAccounts: Int?,
    val vaultwardenItems: Int?,
    val account: String = "",
    val accountSource: String = "",
) {
    /**
     * Any state other than these exact strings leaves both false.
     */
    val offer: Boolean get() = state == "offer"
    val joined: Boolean get() = state == "joined"
}
