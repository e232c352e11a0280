/*
 * Shows a copy chip with the relay status address, and draws nothing when that address is blank.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.RelayStatus

private class RelayStatusChip(private val status: RelayStatus) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (status.address.isNotBlank()) CopyChip(status.address)
    }
}
