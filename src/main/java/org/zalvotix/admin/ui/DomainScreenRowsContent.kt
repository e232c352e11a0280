package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DomainRow
import org.zalvotix.admin.app.Screen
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
