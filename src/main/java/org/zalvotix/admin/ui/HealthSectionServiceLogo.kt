/*
 * Draws one health row's logo, keyed by server and row ids, with the icon rowIcon picks.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.health.HealthRow
import org.zalvotix.admin.model.Server

class HealthSectionServiceLogo(
    private val server: Server,
    private val row: HealthRow,
) {
    @Composable
    fun Content() {
        ServiceLogo(server.id, row.id, rowIcon(row.id))
    }
}
