package org.zalvotix.admin.app

import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderLevel

/** A company that was found, with its catalogue id if it has one. */
class FoundCompany(
    val id: String?,
    val name: String,
    val by: String,
) {
    /** Whether the catalogue provider can be linked: not the generic VPS, not window-level,
     * and able to do more than hold secrets. */
    val linkable: Boolean
        get() = id != null &&
            ProviderCatalogue.byId(id)?.let {
                // Unknown ids and null ids give false through the == true check.
                it.id != "any-vps" && it.level != ProviderLevel.WINDOW &&
                    it.capabilities.any { capability -> capability != Capability.HOLD_SECRETS }
            } == true
}
