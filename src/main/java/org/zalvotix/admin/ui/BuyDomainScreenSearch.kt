/*
 * Draws the domain purchase screen from the controller's DomainBuy. Until the buy phase is DONE it
 * shows the search card and one row per found offer, each picking that offer on click. For a
 * picked offer it adds warning, order-check, detail and quote cards. At DONE only the success card
 * shows.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.ApplyPhase
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.ovh.Money

// the search step, just a name plus an ending
class BuyDomainScreenSearch(private val buy: DomainBuy) {
  @Composable
  fun ColumnScope.Content() {
    // Typing writes buy.query directly, which the Search button also reads.
    LpField(
      label = "Name",
      value = buy.query,
      onValueChange = { buy.query = it },
      hint = "yourname",
      leadingIcon = LpIcons.search,
    )
    VSpace(8)
    // Each ending fills both text slots of its PickOption; picking writes buy.tld.
    PickRow(
      icon = LpIcons.globe,
      title = "Ending",
      summary = "The part after the dot",
      options = buy.tlds.map { PickOption(it, it, LpIcons.globe) },
      current = buy.tld,
      onPick = { buy.tld = it },
      false,
    )
    VSpace(12)
    // Disabled for blank or whitespace-only queries; shows the busy label while buy.searching is
    // true.
    PillButton(
      "Search",
      LpIcons.search,
      onClick = { buy.searchSet(buy.query) },
      modifier = Modifier.fillMaxWidth(),
      style = PillStyle.FILLED,
      enabled = buy.query.isNotBlank(),
      busy = buy.searching,
      busyLabel = "Searching…",
    )
    if (buy.message.isNotBlank()) {
      VSpace(8)
      NoteLine(buy.message, Lp.Amber, LpIcons.infoCircle)
    }
  }
}

/**
 * Buying a domain: the search and the names it found; for the picked name its warning, a past
 * order that may not have gone through, the privacy card and the purchase card; once ordered,
 * the success card.
 */
@Composable
fun BuyDomainScreen(c: Controller) {
  val buy = c.domains.buy
  // Keyed on the picked domain and the quote, so choosing another offer or receiving a new quote
  // resets both to false.
  val agreed = remember(buy.offer?.domain, buy.quote) { mutableStateOf(false) }
  val sure = remember(buy.offer?.domain, buy.quote) { mutableStateOf(false) }
  Column(Modifier.fillMaxSize()) {
    Page {
      Header("Buy a domain", buy.companyName, { c.goBack() }, LpIcons.globe)
      Column(
        Modifier.weight(1f).verticalScroll(rememberPaneScroll())
          .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
      ) {
        if (buy.phase == ApplyPhase.DONE) {
          LpCard { with(BuyDomainScreenOrdered(buy, c)) { Content() } }
        } else {
          LpCard { with(BuyDomainScreenSearch(buy)) { Content() } }
          // A non-orderable offer is amber even when picked; otherwise the picked one is green and
          // the rest blue. The subtitle prefers the reason, then the first-year price.
          buy.offers.forEach { o ->
            PageRow(
              icon = LpIcons.globe,
              title = o.domain,
              subtitle = o.reason ?: o.firstYear?.let { Money.format(it, o.currency) + " the first year" },
              tone = if (!o.orderable) TileTone.AMBER else if (o.domain == buy.offer?.domain) TileTone.GREEN else TileTone.BLUE,
              onClick = { buy.pickOffer(o) },
            )
          }
          buy.offer?.let { offer ->
            if (offer.reason != null) LpCard { with(BuyDomainScreenWarn(offer)) { Content() } }
            // The order-check card appears only while blockedBy returns a message for this domain.
            buy.blockedBy(offer.domain)?.let { msg ->
              LpCard { with(BuyDomainScreenCheckedButton(msg, buy, offer)) { Content() } }
            }
            LpCard { BuyDomainCardContent(buy, offer, c) }
            // Shown only once a quote exists; the total comes from buy.total, and the card gets
            // both checkbox states.
            buy.quote?.let { q ->
              LpCard { with(BuyDomainCardContent(q, c, buy, buy.total(q), agreed, sure)) { Content() } }
            }
          }
        }
      }
    }
  }
}
