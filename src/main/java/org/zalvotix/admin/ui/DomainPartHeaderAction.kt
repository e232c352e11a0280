/*
 * Draws one part of a domain's page, chosen by the part string: "records", "renewal" or "dnssec".
 * DomainPartScreen picks the title and body for that part and passes the same part to
 * DomainPartHeaderAction, which adds a reload button only for "records".
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainsHub

// Header action of a domain part screen; only the records part offers a reload.
@Composable
internal fun RowScope.DomainPartHeaderAction(
  part: String,
  hub: DomainsHub,
  controller: Controller,
  name: String,
) {
  if (part == "records") {
    RoundIconButton(
      LpIcons.refresh,
      "Read the records again",
      hub.zoneBusy,
      {
        // Reloads both the hub's zone and the controller's zone document for this name. The
        // records counts from recordsLine and recordsToLookAt come from that document.
        hub.loadZone()
        controller.dnsZone.load(name)
      },
    )
  }
}

/** One part of a domain's page: its records, its renewal, or DNSSEC. */
@Composable
fun DomainPartScreen(c: Controller, name: String, part: String) {
  val hub = c.domains
  val row = hub.row(name)
  // renewTitle gives "Ended" when daysLeft is negative, such as -3. Otherwise, including a null
  // row, it gives "Renewal". Unknown parts show their own string.
  val title = when (part) {
    "records" -> "Records"
    "renewal" -> renewTitle(row)
    "dnssec" -> "DNSSEC"
    else -> part
  }
  Column(Modifier.fillMaxSize()) {
    Page {
      Header(title, name, { c.goBack() }, LpIcons.globe, actions = { DomainPartHeaderAction(part, hub, c, name) })
      Column(
        Modifier.weight(1f).verticalScroll(rememberPaneScroll())
          .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
      ) {
        // There is no else branch, so an unknown part leaves the scrolling column empty under its
        // title.
        when (part) {
          "records" -> { ZoneRecordsCard(c, name); DnsRecordsPage(c, name) }
          "renewal" -> LpCard { CardTitle(LpIcons.refresh, renewTitle(row), renewLine(row)) }
          "dnssec" -> {
            DnssecCard(c, name)
            LimitedKeyCard(c, name)
          }
        }
      }
    }
  }
}
