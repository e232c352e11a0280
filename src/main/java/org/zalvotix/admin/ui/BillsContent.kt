package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.OvhHub

/** The account's bills, listed read only: date and amount. */
@Composable
internal fun BillsContent(hub: OvhHub) {
    // With no date and no amount the label would be blank, so the bill id is shown instead.
    hub.bills.forEach { b ->
        IconRow(LpIcons.file, Lp.cyan, listOfNotNull(b.date, b.amount).joinToString("  ·  ").ifBlank { b.id }, "Bill ${b.id}")
    }
}
