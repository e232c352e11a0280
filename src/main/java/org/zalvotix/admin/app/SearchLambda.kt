package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainOffer

/** Asks the registrar about a name for the subsidiary. */
internal class SearchLambda(private val buy: DomainBuy, private val d: String) {
    /**
     * Unlike the per-combination lookup, a failed search here throws instead of returning null.
     */
    suspend operator fun invoke(): DomainOffer? = buy.shop.search(buy.subsidiary, d)
}
