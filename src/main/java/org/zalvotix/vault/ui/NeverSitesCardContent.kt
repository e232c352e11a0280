/*
 * Renders the card for sites where the LibreVault list is hidden. It reads model.neverList
 * directly and sends each Remove press to model.removeNever with that site's text, while an empty
 * list gets a single placeholder row in place of entries.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.CardTitle
import org.zalvotix.admin.ui.EntryBox
import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle

// Card body listing the sites where the LibreVault list is hidden, each with a button to remove it.
@Composable
internal fun ColumnScope.NeverSitesCardContent(
  model: VaultModel,
) {
  CardTitle(
    LpIcons.shield,
    "Sites you said never to",
    "The LibreVault list is not shown on these sites in your browser. Remove a site to see it there again.",
  )
  // With an empty list the loop below draws nothing, so exactly one "None" row appears and never
  // alongside site entries.
  if (model.neverList.isEmpty()) {
    Row1(
      LpIcons.check,
      Lp.green,
      "None",
      "The list shows on every site",
      true,
    )
  }
  // The index only feeds EntryBox's first argument, which is true for the site at position 0
  // alone.
  model.neverList.forEachIndexed { index, site ->
    EntryBox(index == 0) {
      Column(
        modifier = Modifier.padding(bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        horizontalAlignment = Alignment.Start,
      ) {
        Text(
          site,
          color = Lp.strong,
          fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.bodyLarge,
        )
      }
      // The lambda captures this iteration's site, so each button passes its own site string to
      // the model.
      PillButton("Remove", LpIcons.x, { model.removeNever(site) }, Modifier.fillMaxWidth(), PillStyle.OUTLINED)
    }
  }
}
