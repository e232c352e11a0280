/*
 * Shows a "Read again" button that calls hub.load for the domain, and draws nothing while busy.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.DnsZoneHub

internal fun DnsRecordsReadAgain(
  busy: Boolean,
  hub: DnsZoneHub,
  domain: String
): @Composable () -> Unit = {
  if (!busy) {
    RefreshButton("Read again", { hub.load(domain) })
  }
}
