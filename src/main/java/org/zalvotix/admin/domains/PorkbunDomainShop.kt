package org.zalvotix.admin.domains

import org.zalvotix.admin.ovh.CheckoutResult

/**
 * The shopping side of Porkbun: see what's free and available, and buy it, all done here.
 * The part that talks to Porkbun is passed in.
 */
class PorkbunDomainShop(private val host: () -> PorkbunHost?) : DomainShop {

    private fun connected(): PorkbunHost = host() ?: throw DnsException("Porkbun is not connected.")

    /** The registered domains on the account. */
    override fun owned(): Set<String> = connected().domains().filter { it.registered }.map { it.name }.toSet()

    /**
     * Whether this name can be bought, and at what price. What Porkbun charges to buy and
     * what it charges to keep are both shown up front. Premium names are refused.
     */
    override fun search(subsidiary: String, domain: String): DomainOffer {
        val c = connected().checkDomain(domain)
        if (!c.available) return DomainOffer(domain, false, null, null, "", "That name is already taken.")
        if (c.premium) return DomainOffer(domain, false, null, null, "", "That is a premium name, which this app does not buy.")
        val price = c.price ?: return DomainOffer(domain, false, null, null, "", "Porkbun gave no price for it, so it can't be bought here.")
        return DomainOffer(domain, true, price, c.renewal, "")
    }

    /**
     * Price a purchase. The cart id carries the first-year price in cents, which [buy]
     * reads back and passes to Porkbun when the order is placed.
     */
    override fun quote(subsidiary: String, domain: String, @Suppress("UNUSED_PARAMETER") owner: OwnerDetails): DomainQuote {
        val offer = search(subsidiary, domain)
        if (!offer.orderable) throw DnsException(offer.reason ?: "That name can't be bought.")
        val price = offer.firstYear ?: 0.0
        return DomainQuote(
            "porkbun:" + Math.round(100 * price),
            domain,
            "",
            price,
            price,
            offer.renewal,
            listOf("Porkbun's domain terms" to "https://porkbun.com/legal/tos"),
        )
    }

    /** Buy it, at the price in cents carried by the cart id. */
    override fun buy(q: DomainQuote): CheckoutResult {
        val cost = (q.cartId.substringAfter("porkbun:").toIntOrNull())
            ?: throw DnsException("The price is missing. Get the total again.")
        val order = connected().register(q.domain, cost)
        return CheckoutResult(order, null)
    }

    // Porkbun hides your details on every domain for free, so there is nothing to configure.
    override fun privacyLine(domain: String): String = "Your name and address stay private (free)."
    override fun privacy(domain: String): String = "Your name and address are hidden by Porkbun's free privacy."
    override fun discard(q: DomainQuote) {}
}
