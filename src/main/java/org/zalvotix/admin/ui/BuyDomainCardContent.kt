/*
 * Renders two card bodies of the domain purchase flow in Compose. The top-level function shows the
 * privacy choice or a fixed privacy line. Its button calls priceIt, and it shows any quote error
 * with an optional credit link. The class shows the priced quote, the contract links and a consent
 * row. Its buy button only raises a confirmation sheet, and buyNow runs only after that sheet's
 * yes. The agreed and sure flags come in as MutableState from the caller, so the card reads and
 * writes state it does not own.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.ApplyPhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.domains.DomainQuote
import org.zalvotix.admin.ovh.Money
import org.zalvotix.admin.domains.DomainOffer

/**
 * The card that confirms a domain purchase: the prices, the renewal note,
 * the contract links, the consent checkbox and the buy button with its
 * confirmation sheet.
 */
internal class BuyDomainCardContent(
    private val quote: DomainQuote,
    private val controller: Controller,
    private val buy: DomainBuy,
    private val total: String,
    private val agreed: MutableState<Boolean>,
    private val sure: MutableState<Boolean>,
) {
    /**
     * Declared as a ColumnScope extension so its rows stack inside the caller's column without
     * wrapping them in a new one.
     */
    @Composable
    fun ColumnScope.Content() {
        CardTitle(LpIcons.warn, "Before you buy", "This spends real money")
        VSpace(10)
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "Without VAT",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                Money.format(quote.withoutTax, quote.currency),
                style = MaterialTheme.typography.bodyMedium
                    .copy(color = Lp.ink),
            )
        }
        Row(verticalAlignment = Alignment.Top) {
            Text(
                "Total today (first year)",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.titleMedium,
            )
            // The total is a ready-made string from the caller, not derived from the quote here,
            // so it can differ from the without-VAT figure above.
            Text(
                total,
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // The renewal warning appears only when the quote carries a renewal price, and that price
        // is formatted in the quote's own currency.
        quote.renewal?.let { year ->
            VSpace(4)
            Brief(
                "From the second year ${buy.companyName} charges " +
                    Money.format(year, quote.currency) +
                    " a year without VAT, and renews it by itself until" +
                    " you cancel.",
                style = MaterialTheme.typography.bodySmall,
                color = Lp.amber,
            )
        }
        VSpace(8)
        // Only contracts with a link are shown; the name falls back to the link.
        quote.contracts.forEach { (name, link) ->
            if (link != null) {
                // The clip comes before clickable so the press highlight follows the rounded
                // corners.
                Text(
                    name ?: link,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .clickable { controller.openUrl(link, false) }
                        .padding(vertical = 4.dp),
                    color = Lp.cyan,
                    fontSize = 13.sp,
                )
            }
        }
        // The whole row toggles the consent, not only the checkbox.
        Row(
            modifier = Modifier.clickable {
                agreed.value = !agreed.value
            },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both the row click and the checkbox write agreed: the row flips the current value,
            // while the checkbox sets the value it reports.
            LpCheckbox(agreed.value, { agreed.value = it })
            Brief(
                "I agree to ${buy.companyName}'s terms and to pay " +
                    "$total now and the renewal price every year until I " +
                    "cancel.",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        VSpace(12)
        // Derived on every recomposition, so the button shows its busy label only while the
        // purchase phase is WORKING.
        val working = buy.phase == ApplyPhase.WORKING
        // Enabled only once agreed is true; clicking spends nothing and just sets sure to show the
        // sheet.
        PillButton(
            "Buy ${quote.domain} · $total",
            LpIcons.check,
            onClick = { sure.value = true },
            modifier = Modifier.fillMaxWidth(),
            tone = PillStyle.POSITIVE,
            enabled = agreed.value,
            busy = working,
            busyLabel = "Working…",
        )
        // In onYes, sure is cleared before buyNow, so the sheet closes as the purchase starts;
        // onNo only closes it.
        if (sure.value) {
            ConfirmSheet(
                title = "Buy ${quote.domain}?",
                line = "${buy.companyName} will charge $total now and" +
                    " every year until you cancel.",
                yes = "Yes, buy it",
                no = "Not yet",
                onYes = {
                    sure.value = false
                    buy.buyNow(quote.domain)
                },
                onNo = { sure.value = false },
                icon = LpIcons.cloud,
            )
        }
    }

}

// Privacy card of the buy screen: privacy choice, exact quote and quote errors.
@Composable
internal fun ColumnScope.BuyDomainCardContent(
  buy: DomainBuy,
  offer: DomainOffer,
  controller: Controller,
) {
  CardTitle(LpIcons.shield, "Privacy")
  VSpace(8)
  // When the shop is always private there is nothing to choose, so a fixed line replaces the
  // toggle; a null privacy line shows as empty text.
  if (buy.shop.alwaysPrivate) {
    IconRow(
      icon = LpIcons.checkCircle,
      color = Lp.green,
      title = buy.shop.privacyLine(offer.domain).orEmpty(),
    )
  } else {
    // Here the whole row flips buy.privacy, and the checkbox sets it directly.
    Row(
      Modifier
        .clickable { buy.privacy = !buy.privacy },
      verticalAlignment = Alignment.CenterVertically,
    ) {
      LpCheckbox(buy.privacy, { buy.privacy = it })
      Text(
        buy.shop.privacyLine(offer.domain).orEmpty(),
        Modifier.weight(1f),
        style = MaterialTheme.typography.bodyMedium,
      )
    }
  }
  VSpace(8)
  // Asks for the exact quote and shows the busy text while buy.quoting is true.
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
  // Errors appear only when the text is not blank. They are amber when an error link exists and
  // red otherwise.
  if (buy.quoteError.isNotBlank()) {
    VSpace(8)
    NoteLine(
      text = buy.quoteError,
      color = if (buy.errorLink != null) Lp.amber else Lp.red,
      icon = LpIcons.warn,
    )
    // The credit chip appears only alongside an error link and opens it with true as the second
    // argument, unlike the contract links above.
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
