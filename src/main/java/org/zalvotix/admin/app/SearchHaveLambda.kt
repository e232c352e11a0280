package org.zalvotix.admin.app

/** Which names the account already owns. */
internal class SearchHaveLambda(private val buy: DomainBuy) {
    /**
     * Same owned() call as the buy-now path; failures are not caught here.
     */
    suspend operator fun invoke(): Set<String> = buy.shop.owned()
}
