package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.DomainBuy

// the search step, just a name plus an ending
class BuyDomainScreenSearch(private val buy: DomainBuy) {
  @Composable
  fun ColumnScope.Content() {
    LpField(
      label = "Name",
      value = buy.query,
      onValueChange = { buy.query = it },
      hint = "yourname",
      leadingIcon = LpIcons.search,
    )
    VSpace(8)
    PickRow(
      icon = LpIcons.globe,
      title = "Ending",
      hint = "The part after the dot",
      options = buy.tlds.map { PickOption(it, it, LpIcons.globe) },
      selected = buy.tld,
      onSelect = { buy.tld = it },
      false,
    )
    VSpace(12)
    // only the query is passed; the picked ending stays on buy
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
    // whitespace-only messages count as blank and hide the note
    if (buy.message.isNotBlank()) {
      VSpace(8)
      NoteLine(buy.message, Lp.Amber, LpIcons.infoCircle)
    }
  }
}
