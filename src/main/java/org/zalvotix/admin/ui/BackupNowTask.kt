/*
 * wraps one hub backup-now request for a server's named source and puts the hub's returned text
 * into the shared error state.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import org.zalvotix.admin.app.BackupServerHub
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.model.Server

// ─────────────────────────────────────────────────────── the hub backup control
internal class BackupNowTask(
    private val hub: BackupServerHub,
    private val server: Server,
    private val source: BsSource,
    private val errorState: MutableState<String>,
) {
    /**
     * orEmpty turns a null reply into an empty string, so a null reply clears any earlier message.
     */
    suspend fun run() { errorState.value = hub.backUpNow(server, source.name).orEmpty() }
}
