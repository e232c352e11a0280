package org.zalvotix.admin.app

import org.zalvotix.admin.model.ProviderType
import org.zalvotix.admin.model.Server

/**
 * Which hosting company a server lives with: the linked one, one looked up from its
 * address, or none because it is at home.
 */
object Hosting {

    /**
     * The company, in order of trust: linked, then looked up, then at home.
     */
    fun choose(linked: HostCompany?, lookup: HostCompany?, atHome: Boolean): HostedBy? = when {
        // The first known source wins, so a linked company hides whatever the address lookup
        // found.
        linked != null -> HostedBy(HostedBy.How.LINKED, linked)
        lookup != null -> HostedBy(HostedBy.How.LOOKUP, lookup)
        atHome         -> HostedBy(HostedBy.How.HOME, null)
        else           -> null
    }

    /**
     * The company a server was linked under, by provider type.
     */
    fun linkedOf(s: Server): HostCompany? = when (s.provider.type) {
        ProviderType.OVH          -> KnownNetworks.byId("ovh")
        ProviderType.CONTABO      -> KnownNetworks.byId("contabo")
        ProviderType.HETZNER      -> KnownNetworks.byId("hetzner-cloud")
        ProviderType.UPCLOUD      -> KnownNetworks.byId("upcloud")
        ProviderType.NJALLA       -> KnownNetworks.byId("njalla")
        ProviderType.ALPHAVPS     -> KnownNetworks.byId("alphavps")
        // These types name no known company.
        ProviderType.OTHER, ProviderType.NONE -> null
    }

    /** An address on a private or local network, which names no company. */
    fun atHome(host: String?): Boolean {
        // A null or blank host is never at home.
        val h = host?.trim()?.lowercase().orEmpty().ifEmpty { return false }
        val o = h.split('.').mapNotNull { it.toIntOrNull() }
        if (o.size == 4 && h.all { c -> c.isDigit() || c == '.' }) {
            if (o[0] == 10) return true
            if (o[0] == 192 && o[1] == 168) return true
            if (o[0] == 172 && o[1] in 16..31) return true
            if (o[0] == 169 && o[1] == 254) return true
            return false
        }
        // A name on a local-network suffix.
        return h.endsWith(".local") || h.endsWith(".lan") || h.endsWith(".home.arpa")
    }
}
