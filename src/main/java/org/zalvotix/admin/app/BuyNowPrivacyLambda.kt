package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainQuote

/** Looks up the WHOIS privacy setting for the quoted domain. */
internal class BuyNowPrivacyLambda(private val buy: DomainBuy, private val quote: DomainQuote) {
    /**
     * A null answer is passed straight through; no default privacy value is substituted.
     */
    suspend operator fun invoke(): String? = buy.shop.privacy(quote.domain)
}
