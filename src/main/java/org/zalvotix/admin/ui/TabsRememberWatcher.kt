/*
 * Same loop as SavedTabsWatcher: rememberTabs runs on start and after each savedTabs change, until
 * cancelled.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.snapshotFlow
import org.zalvotix.admin.app.Controller

internal class TabsRememberWatcher(
    private val controller: Controller
) {
    suspend fun run() {
        snapshotFlow { controller.savedTabs() }
            .collect { controller.rememberTabs() }
    }
}
