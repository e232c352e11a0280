package org.zalvotix.admin.app

/** Names already in the account, so matches can be settled without a registrar
 *  probe of each known combination. */
internal class SearchSetHaveLambda(private val buy: DomainBuy) {
    /**
     * A failure here propagates; it is never turned into an empty set.
     */
    suspend operator fun invoke(): Set<String> = buy.shop.owned()
}
