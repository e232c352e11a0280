/*
 * Calls rememberTabs on start and whenever the snapshot-read result of savedTabs changes, and
 * suspends until cancelled.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.snapshotFlow
import org.zalvotix.admin.app.Controller

internal class SavedTabsWatcher(
    private val controller: Controller
) {
    suspend fun run() {
        snapshotFlow { controller.savedTabs() }
            .collect { controller.rememberTabs() }
    }
}
