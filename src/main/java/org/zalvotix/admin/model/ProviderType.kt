package org.zalvotix.admin.model

/** Type de fournisseur API. */
enum class ProviderType {
    /**
     * ProviderAccount serializes these by name, so renaming one breaks stored accounts.
     */
    NONE,      // pas de fournisseur API
    OVH,
    ALPHAVPS,
    OTHER,
    CONTABO, NJALLA, HETZNER, UPCLOUD,
}
