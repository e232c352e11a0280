package org.zalvotix.admin.model

import kotlinx.serialization.Serializable

/**
 * Un compte de fournisseur. Plusieurs comptes possibles, dont un compte
 * partage (id `shared`, cle `ovh:shared`).
 */
@Serializable
data class ProviderAccount(
    val id: String,
    val name: String,
    val type: ProviderType = ProviderType.OVH,
    /** Region/endpoint, "eu" par defaut. */
    val endpoint: String = "eu",
) {
    /** Cle des secrets de ce compte : "ovh:{id}". */
    val secretKey: String get() = "ovh:$id"

    /**
     * SHARED_KEY must equal secretKey of the account whose id is SHARED_ID. The "ovh:" prefix
     * applies to every account type.
     */
    companion object {
        const val SHARED_ID = "shared"
        const val SHARED_KEY = "ovh:$SHARED_ID"
    }
}
