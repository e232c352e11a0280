/*
 * Success card shown once the buy phase is DONE: a checked title, the buy's message text and a
 * full-width tonal button that calls goBack on the controller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainBuy

// the success state once the domain is ordered
class BuyDomainScreenOrdered(private val buy: DomainBuy, private val controller: Controller) {
  @Composable
  fun ColumnScope.Content() {
    CardTitle(LpIcons.checkCircle, "Ordered", null, null, null)
    VSpace(8)
    // The body text comes straight from DomainBuy; the card adds nothing beyond its fixed title.
    Text(buy.buyMessage, style = MaterialTheme.typography.bodyMedium)
    VSpace(10)
    PillButton(
      "Back to Domains",
      LpIcons.arrowLeft,
      onClick = { controller.goBack() },
      modifier = Modifier.fillMaxWidth(),
      style = PillStyle.TONAL,
    )
  }
}
