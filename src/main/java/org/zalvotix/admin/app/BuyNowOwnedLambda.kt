package org.zalvotix.admin.app

/** Domain names already in the account. */
internal class BuyNowOwnedLambda(private val buy: DomainBuy) {
    /**
     * The shop call's result is returned as-is; any failure propagates to the caller.
     */
    suspend operator fun invoke(): Set<String> = buy.shop.owned()
}
