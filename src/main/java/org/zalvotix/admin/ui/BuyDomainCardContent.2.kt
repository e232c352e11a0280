package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.domains.DomainOffer

// Privacy card of the buy screen: privacy choice, exact quote and quote errors.
@Composable
internal fun ColumnScope.BuyDomainCardContent(
  buy: DomainBuy,
  offer: DomainOffer,
  controller: Controller,
) {
  CardTitle(LpIcons.shield, "Privacy")
  VSpace(8)
  // A shop that always keeps the owner private offers no choice, so the line is only confirmed
  // with a green check.
  if (buy.shop.alwaysPrivate) {
    IconRow(
      icon = LpIcons.checkCircle,
      color = Lp.green,
      title = buy.shop.privacyLine(offer.domain),
    )
  } else {
    // The whole row toggles privacy, so tapping the text works as well as the checkbox.
    Row(
      Modifier
        .clickable { buy.privacy = !buy.privacy },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      LpCheckbox(buy.privacy, { buy.privacy = it })
      Text(
        buy.shop.privacyLine(offer.domain),
        Modifier.weight(1f),
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }
  VSpace(8)
  PillButton(
    text = "Get the exact total",
    icon = LpIcons.search,
    onClick = {
      buy.priceIt()
    },
    modifier = Modifier.fillMaxWidth(),
    style = PillStyle.FILLED,
    busy = buy.quoting,
    busyText = "Asking ${buy.companyName}…",
  )
  // A blank quote error means there is nothing to show.
  if (buy.quoteError.isNotBlank()) {
    VSpace(8)
    NoteLine(
      text = buy.quoteError,
      color = if (buy.errorLink != null) Lp.amber else Lp.red,
      icon = LpIcons.warn,
    )
    buy.errorLink?.let { link ->
      VSpace(8)
      ActionChip("Add credit", LpIcons.external, {
        controller.openUrl(
          link,
          true,
        )
      })
    }
  }
}
