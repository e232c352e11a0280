/*
 * Draws a red warning note with the given message, then an outlined button that asks DomainBuy to
 * clear the stored order record for the offer's domain.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.DomainBuy
import org.zalvotix.admin.domains.DomainOffer

// shows an order problem and lets the user clear the stored order record
class BuyDomainScreenCheckedButton(
  private val msg: String,
  private val buy: DomainBuy,
  private val offer: DomainOffer,
) {
  @Composable
  fun ColumnScope.Content() {
    NoteLine(msg, Lp.Red, LpIcons.warn)
    VSpace(8)
    // The click only reaches DomainBuy; this card is drawn while blockedBy returns a message.
    PillButton(
      "I checked, it did not go through",
      LpIcons.x,
      onClick = { buy.clearOrderRecord(offer.domain) },
      modifier = Modifier,
      style = PillStyle.OUTLINED,
    )
  }
}
