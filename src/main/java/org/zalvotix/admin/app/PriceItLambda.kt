package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainOffer
import org.zalvotix.admin.domains.DomainQuote

/** The priced, buyable form of an offer, quoted for the subsidiary and owner. */
internal class PriceItLambda(private val buy: DomainBuy, private val offer: DomainOffer) {
    /**
     * Quotes using the buy's subsidiary and owner; only the domain comes from the offer.
     */
    suspend operator fun invoke(): DomainQuote = buy.shop.quote(buy.subsidiary, offer.domain, buy.owner)
}
