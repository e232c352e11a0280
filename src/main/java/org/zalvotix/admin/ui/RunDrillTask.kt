/*
 * asks the hub to run a drill for one server's named source and reports the hub's reply through
 * the shared error state.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.model.Server

private class RunDrillTask(
    private val hub: BackupServerHub,
    private val server: Server,
    private val source: BsSource,
    private val errorState: MutableState<String>,
) {
    /**
     * a null reply becomes an empty string.
     */
    suspend fun run() { errorState.value = hub.runDrill(server, source.name).orEmpty() }
}
