package org.zalvotix.admin.app

import org.zalvotix.admin.domains.DomainQuote

/** Discards a quoted order. Best-effort - any failure is ignored. */
internal class DiscardLambda(private val buy: DomainBuy, private val quote: DomainQuote) {
    suspend operator fun invoke() {
        // The outcome is dropped as well, so callers cannot tell whether discard succeeded.
        runCatching { buy.shop.discard(quote) }
    }
}
