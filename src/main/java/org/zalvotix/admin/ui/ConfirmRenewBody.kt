/*
 * Builds the renew confirmation body: one box for the disks being renewed, then a box for each
 * inspected disk not marked for renewal. The renewed list is passed in, not derived from the
 * inspection.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.DiskInspection
import org.zalvotix.admin.app.DiskState

/** Which disks are renewed, which are left alone. */
internal class ConfirmRenewBody(
    private val inspection: DiskInspection,
    private val renewing: List<DiskState>,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        EntryBox(pad = false) { RenewedOnLine(renewing)() }
        // Only disks with renew false get a box here, one per disk, in inspection order.
        inspection.disks.filterNot { it.renew }.forEach { state ->
            EntryBox(pad = false) { LeftAsItIsLine(state)() }
        }
    }
}
