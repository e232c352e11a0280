/*
 * Returns the content of the DNS records header row as a lambda over BoxWithConstraintsScope, so
 * it can read the available maxWidth. The bad count drives three things: the badge icon (alert or
 * globe), the colours (amber or cyan and green), and the summary wording. The mode chip sends a
 * new choice to hub.setMode for this domain. The info text names the server and where the records
 * were read from.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.DnsZoneHub
import org.zalvotix.admin.app.ZoneDoc
import org.zalvotix.admin.install.StepMode
import org.zalvotix.admin.model.Server

internal fun DnsRecordsBody(
  bad: Int,
  mode: StepMode,
  hub: DnsZoneHub,
  domain: String,
  doc: ZoneDoc,
  s: Server
): @Composable BoxWithConstraintsScope.() -> Unit = {
  // Width breakpoints handed to the mode chip
  val narrow = maxWidth < 420.dp
  val veryNarrow = maxWidth < 360.dp
  Row(verticalAlignment = Alignment.CenterVertically) {
    // Any positive bad switches both icon and tint.
    IconBadge(if (bad > 0) LpIcons.alert else LpIcons.globe, if (bad > 0) Lp.amber else Lp.cyan, 40.dp)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
      Text("DNS records", style = MaterialTheme.typography.titleMedium)
      val summary = if (bad == 0) {
        // This shows the number of records whose state is exactly "ok", not doc.records.size.
        val okCount = doc.records.count { it.state == "ok" }
        "All ${okCount} records are right"
      } else {
        // Singular wording only for exactly one record, so bad = 3 reads "3 records need a look".
        if (bad != 1) "${bad} records need a look" else "1 record needs a look"
      }
      Text(summary, color = if (bad > 0) Lp.amber else Lp.green,
          style = MaterialTheme.typography.bodySmall)
    }
    Spacer(Modifier.width(6.dp))
    // The chip is told whether a DNS company is linked, and the width flags shorten its words and
    // size.
    WhoChip(mode, { hub.setMode(domain, it) }, doc.linked, hideLabel = false, shortWords = narrow,
        compact = veryNarrow)
    val serverName = s.name
    // Finishes the sentence after the server name, using "your DNS company" when the linked
    // provider is null.
    val source = if (doc.linked) " and ${doc.provider ?: "your DNS company"}." else
        "; with no DNS company linked they come from public DNS, which can miss some."
    InfoButton("DNS records",
        "Automatic adds missing records by itself and only tells you. Check asks first. I'll do it myself shows what to add. Installing an app adds its record to the list, so a missing one shows up by itself, and also in Needs you on the home page. The records here are read from ${serverName}${source}")
  }
}
