package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Refusal
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * The words said when a linked host refuses a connection. These functions
 * only phrase what a [Refusal] says was found.
 */
object RefusedWords {

    fun title(r: Refusal): String =
        "${r.company} is linked, but it refused this connection"

    /** One sentence. */
    fun line(r: Refusal, ip: String?): String {
        // The name is looked up by the base id of hostId. It falls back to the company named in
        // the refusal when the catalogue has no entry.
        val name = ProviderCatalogue.byId(ProviderCatalogue.baseId(r.hostId))?.name ?: r.company
        // Only an address-list refusal gets its own wording. Every other refusal passes on the
        // host's message unchanged.
        return if (r.ipOff) {
            val where = if (ip == null) "This connection's address isn't known yet."
            else "This connection is $ip."
            "$name only accepts the addresses you allowed. $where"
        } else {
            r.message
        }
    }

    /** The full explanation. */
    fun info(r: Refusal, ip: String?): String {
        val name = ProviderCatalogue.byId(ProviderCatalogue.baseId(r.hostId))?.name ?: r.company
        return if (r.ipOff) {
            // When ip is null the parentheses are left out, and the sentence reads "address is not
            // on it".
            val at = if (ip == null) "" else " ($ip)"
            "$name keeps a list of the addresses allowed to use its API, and this connection's " +
                "address$at is not on it. " +
                "This happens when the phone or computer is on another network than before (mobile data, a VPN). " +
                "Add the address under Whitelisted IPs on $name's API page, then check again. " +
                "Your link and key are still saved."
        } else {
            "${r.message} Your link is still saved. Check again, or try on the network you linked from."
        }
    }

    /**
     * The first link in the provider's steps, or null when none is known.
     */
    fun settingsUrl(r: Refusal): String? =
        ProviderCatalogue.byId(ProviderCatalogue.baseId(r.hostId))
            ?.steps?.firstNotNullOfOrNull { it.url }

    /** Shown once the address is copied. */
    const val COPIED = "Your address is copied — paste it under Whitelisted IPs"
}
