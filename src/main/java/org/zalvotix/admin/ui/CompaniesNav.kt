package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.zalvotix.admin.provider.ProviderJob

/**
 * Shared navigation state: whether a company is being added, and which job's tab is open.
 */
object CompaniesNav {
    /**
     * Compose state, so anything reading these recomposes when they change.
     */
    var adding by mutableStateOf(false)
    var tab by mutableStateOf(ProviderJob.SERVERS)
}
