package org.zalvotix.admin.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller

// Pull-to-refresh for the server list: refreshes the controller and force-reloads
// all dashboards, then holds the spinner until the refresh has finished.
internal suspend fun refreshOnPull(pull: MutableState<Boolean>, controller: Controller) {
    // Does nothing unless the pull is refreshing, so neither the controller nor the dashboards are
    // touched.
    if (!pull.value) return
    controller.refresh()
    controller.pair.loadAllDashboards(refresh = true)
    // Runs after both loads are started, so the held spinner covers the controller refresh.
    finishHeldRefresh(pull, controller)
}

/** Keeps the spinner visible for at least 500 ms, then until the controller
 * stops refreshing, and ends the pull. */
private suspend fun finishHeldRefresh(pull: MutableState<Boolean>, controller: Controller) {
    delay(500)
    while (controller.refreshing) delay(150)
    pull.value = false
}
