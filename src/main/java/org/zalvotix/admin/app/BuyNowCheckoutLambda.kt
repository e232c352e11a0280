package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainQuote
import org.zalvotix.admin.ovh.CheckoutResult

/** Places the order for the quoted domain. */
internal class BuyNowCheckoutLambda(private val buy: DomainBuy, private val quote: DomainQuote) {
    /**
     * Unlike discard, nothing is caught here: a failed order throws to the caller.
     */
    suspend operator fun invoke(): CheckoutResult = buy.shop.buy(quote)
}
