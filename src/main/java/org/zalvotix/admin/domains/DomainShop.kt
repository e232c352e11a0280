package org.zalvotix.admin.domains

import org.zalvotix.admin.ovh.CheckoutResult

/** What it takes to buy a domain: search availability and price, quote a priced cart for an
 *  owner, discard it, or buy it. */
interface DomainShop {
    fun search(subsidiary: String, domain: String): DomainOffer?
    /** Domains already on this account. */
    fun owned(): Set<String>
    /** One-line privacy warning to show before quoting (or null). */
    fun privacyLine(domain: String): String?
    /** Full privacy notice, with newlines (or null). */
    fun privacy(domain: String): String?
    val alwaysPrivate: Boolean get() = false
    /**
     * Builds a priced, unpaid cart for the owner. Nothing is charged until buy.
     */
    fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote
    /**
     * Gives up a quote that will not be bought.
     */
    fun discard(q: DomainQuote)
    /**
     * Charges the quoted cart.
     */
    fun buy(q: DomainQuote): CheckoutResult
    /** Whether quoting needs an owner's details. */
    val needsOwner: Boolean get() = true
}
