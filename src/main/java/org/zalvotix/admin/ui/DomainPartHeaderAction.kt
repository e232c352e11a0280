package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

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
  // Any part other than records gets no header action.
  if (part == "records") {
    IconButton2(
      LpIcons.refresh,
      "Read the records again",
      hub.zoneBusy,
      {
        // This reloads both the hub's zone and this name's records in controller.dnsZone, but the
        // busy flag follows only hub.zoneBusy.
        hub.loadZone()
        controller.dnsZone.load(name)
      },
    )
  }
}
