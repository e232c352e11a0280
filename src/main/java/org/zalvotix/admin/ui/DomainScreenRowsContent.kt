package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainRow
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo

// Rows of the domain screen leading to the records, renewal and DNSSEC parts.
@Composable
internal fun ColumnScope.DomainScreenRowsContent(
  controller: Controller,
  name: String,
  row: DomainRow?,
  offer: ProviderInfo?,
) {
  PageRow(
    LpIcons.list,
    "Records",
    recordsLine(controller, name, row),
    if (recordsToLookAt(controller, name, row) > 0) {
      TileTone.AMBER
    } else {
      TileTone.BLUE
    },
    onClick = { controller.go(Screen.DomainPart(name, "records")) },
  )
  PageRow(
    LpIcons.refresh,
    renewTitle(row),
    renewLine(row),
    renewTone(row),
    onClick = { controller.go(Screen.DomainPart(name, "renewal")) },
  )
  PageRow(
    LpIcons.shield,
    "DNSSEC",
    ((
      when (row?.dnssec) {
        true -> {
          "On"
        }

        false -> {
          "Off"
        }

        // A null row also lands here, so a missing row shows "Not known".
        null -> {
          "Not known"
        }
      }
    ) + if (row?.dnssec != true && offer != null) " · turned on after the move" else ""),
    if (row?.dnssec == true) TileTone.GREEN else TileTone.BLUE,
    onClick = { controller.go(Screen.DomainPart(name, "dnssec")) },
  )
}

/**
 * One domain's page: a move under way, then the rows to its records, renewal and DNSSEC, and the
 * card that gives its server an OVH key for its zone. The company a move takes its DNS to is the
 * offer the DNSSEC row speaks of.
 */
@Composable
fun DomainScreen(c: Controller, name: String) {
  val hub = c.domains
  val row = hub.row(name)
  val offer = hub.moves[name]?.let { ProviderCatalogue.byId(it.hostId) }
  Column(Modifier.fillMaxSize()) {
    Page {
      Header(name, row?.registrar?.let { "Bought from ${sellerName(it) ?: it}" }, { c.goBack() }, LpIcons.globe,
        actions = { DomainScreenHeaderAction(hub, c, name) })
      Column(
        Modifier.weight(1f).verticalScroll(rememberPaneScroll())
          .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
      ) {
        MoveCard(c, name)
        DomainScreenRowsContent(c, name, row, offer)
        DnsForAppsCard(c, name)
        MailDnsCard(c, name)
      }
    }
  }
}

/** How many of the domain's records need a look, from the last read of its zone; 0 before any read. */
internal fun recordsToLookAt(controller: Controller, name: String, row: DomainRow?): Int =
  controller.dnsZone.docs[row?.name ?: name]?.toLookAt ?: 0

/** The records row's line: how many need a look, or that they look right, or that none were read. */
internal fun recordsLine(controller: Controller, name: String, row: DomainRow?): String {
  val doc = controller.dnsZone.docs[row?.name ?: name] ?: return "Not read yet"
  val look = doc.toLookAt
  return if (look > 0) "$look of ${doc.records.size} need a look" else "All ${doc.records.size} look right"
}

/** Title of the renewal row. */
internal fun renewTitle(row: DomainRow?): String =
  if ((row?.daysLeft ?: 0) < 0) "Ended" else "Renewal"

/** When the domain renews or ends, as far as the registrar said. */
internal fun renewLine(row: DomainRow?): String {
  val date = row?.expires ?: return "Not known"
  return when {
    (row.daysLeft ?: 0) < 0 -> "Ended $date"
    row.autoRenew == true -> "Renews by itself on $date"
    row.autoRenew == false -> "Ends $date · doesn't renew by itself"
    else -> "Renews $date"
  }
}

/** Red once ended, amber when it ends within a month without renewing by itself. */
internal fun renewTone(row: DomainRow?): TileTone {
  val days = row?.daysLeft ?: return TileTone.BLUE
  return when {
    days < 0 -> TileTone.RED
    days <= 30 && row.autoRenew != true -> TileTone.AMBER
    row.autoRenew == true -> TileTone.GREEN
    else -> TileTone.BLUE
  }
}
