package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainsHub

// Header action of the domain screen: refreshes live state, the zone and its records.
@Composable
internal fun RowScope.DomainScreenHeaderAction(
  hub: DomainsHub,
  controller: Controller,
  name: String,
) {
  // The button shows busy while either the hub's zone or this name's records are loading. A name
  // missing from the busy map counts as idle.
  RoundIconButton(
    LpIcons.refresh,
    "Check again",
    hub.zoneBusy || controller.dnsZone.busy[name] == true,
    {
      hub.refreshLive(true)
      hub.loadZone()
      controller.dnsZone.load(name)
    },
  )
}
