package org.zalvotix.admin.domains

/** A priced cart, not yet paid; [DomainShop.buy] charges it. */
class DomainQuote(val cartId: String, val domain: String, val currency: String,
    val withoutTax: Double, val withTax: Double, val renewal: Double?,
    val contracts: List<Pair<String, String>>)
