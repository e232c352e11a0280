/*
 * Sells domains through a Namecheap connection that is fetched from the host supplier on every
 * call. search turns Namecheap's availability check into an offer and refuses names that are
 * taken, premium or unpriced. quote checks the owner's state, reuses search, and keeps the owner
 * details under the lowercased domain. buy reads those details back, so quote must run for a name
 * before buy; discard drops them.
 */
package org.zalvotix.admin.domains

import org.zalvotix.admin.ovh.CheckoutResult

/**
 * Buying a domain from Namecheap through the connected [NamecheapHost]. The owner
 * details given with a quote are kept until [buy] registers the domain with them.
 */
class NamecheapDomainShop(
    private val host: () -> NamecheapHost?,
) : DomainShop {

    // Owner details from the latest quote, by lowercased domain, for [buy] to register with.
    private val pending = HashMap<String, OwnerDetails>()

    /** Endings whose registry publishes the owner's name and address. */
    private val noPrivacy = setOf("us")

    /**
     * The supplier is asked again on each call, and a null connection becomes a DnsException.
     */
    private fun nc() = host() ?: throw DnsException("Namecheap is not connected.")

    override fun owned(): Set<String> =
        nc().domains().map { it.name }.toSet()

    override fun search(subsidiary: String, domain: String): DomainOffer {
        val q = nc().checkDomain(domain)
        // An unavailable premium name gets the premium reason instead of "taken".
        if (!q.available) {
            val why = if (q.premium) "That is a premium name, which this app does not buy."
                      else "That name is already taken."
            return DomainOffer(domain, false, null, null, q.currency, why)
        }
        // Available premium names are refused too.
        if (q.premium) {
            return DomainOffer(
                domain, false, null, null, q.currency,
                "That is a premium name, which this app does not buy.",
            )
        }
        val first = q.price ?: return DomainOffer(
            domain, false, null, null, q.currency,
            "Namecheap gave no price for it, so it can't be bought here.",
        )
        return DomainOffer(domain, true, first, q.renewal, q.currency)
    }

    override fun quote(subsidiary: String, domain: String, owner: OwnerDetails): DomainQuote {
        if (owner.state.isBlank()) {
            throw DnsException(
                "Namecheap needs your state or province. Fill it in, then get the total again."
            )
        }
        val offer = search(subsidiary, domain)
        if (!offer.orderable) {
            throw DnsException(offer.reason ?: "That name can't be bought.")
        }
        // No tax is split out, so both totals are the first-year price.
        val q = DomainQuote(
            cartId = "namecheap:${domain.lowercase()}",
            domain = domain,
            currency = offer.currency,
            withoutTax = offer.firstYear ?: 0.0,
            withTax = offer.firstYear ?: 0.0,
            renewal = offer.renewal,
            contracts = listOf(
                "Namecheap's domain terms" to
                    "https://www.namecheap.com/legal/registrant/universal-tos/"
            ) + emptyList<Pair<String, String>>(),
        )
        // A later quote for the same name replaces the stored details, and "Example.COM" and
        // "example.com" share one entry.
        pending[domain.lowercase()] = owner
        return q
    }

    override fun buy(q: DomainQuote): CheckoutResult {
        val details = pending[q.domain.lowercase()]
            ?: throw DnsException("The owner details are missing. Get the total again.")
        // The pending entry is not removed here, only by discard.
        val id = nc().createDomain(q.domain, details)
        return CheckoutResult(id, null)
    }

    /** Drops the owner details held for the quote. */
    override fun discard(q: DomainQuote) {
        pending.remove(q.domain.lowercase())
    }

    override fun privacy(domain: String) =
        "Your name and address are hidden by Namecheap's free privacy."

    /**
     * For "shop.us" the last label "us" is in noPrivacy, so the public-record notice is returned;
     * for "a.co.uk" it checks "uk".
     */
    override fun privacyLine(domain: String): String =
        if (domain.substringAfterLast('.').lowercase() in noPrivacy)
            "This ending cannot hide your name and address: its registry makes them public."
        else
            "Your name and address stay private (free)."
}
