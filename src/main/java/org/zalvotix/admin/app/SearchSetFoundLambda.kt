package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainOffer

/** Offer for one base + tld combination.
 *
 *  Already-owned names are settled from the account's own domain list, without
 *  a registrar call. Other names are searched; a failed search yields null. */
internal class SearchSetFoundLambda(
    private val b: String,
    private val t: String,
    private val have: Set<String>,
    private val buy: DomainBuy,
) {
    suspend operator fun invoke(): DomainOffer? {
        // Plain concatenation with no separator, so t must carry any dot itself.
        val s = b + t
        // Owned names are marked unavailable; a failed search gives null, so one bad combination
        // doesn't fail the rest.
        return if (s in have) DomainOffer(
            s, false, null, null,
            "GBP", "Already in your ${buy.companyName} account")
        else runCatching { buy.shop.search(buy.subsidiary, s) }.getOrNull()
    }
}
