/*
 * toggles pause on one server's named source through the hub, reporting the hub's reply in the
 * shared error state.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.model.Server

private class SetPausedTask(
    private val hub: BackupServerHub,
    private val server: Server,
    private val source: BsSource,
    private val errorState: MutableState<String>,
) {
    suspend fun run() {
        // sends the negation of source.paused as read here, so true requests false.
        errorState.value = hub.setPaused(server, source.name, !source.paused).orEmpty()
    }
}
