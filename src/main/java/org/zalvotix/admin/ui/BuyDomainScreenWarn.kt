package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.domains.DomainOffer

// header for an offer, with the reason shown under the domain
class BuyDomainScreenWarn(private val offer: DomainOffer) {
  @Composable
  fun ColumnScope.Content() {
    // the warn icon pairs with offer.reason as the second line
    CardTitle(LpIcons.warn, offer.domain, offer.reason)
  }
}
