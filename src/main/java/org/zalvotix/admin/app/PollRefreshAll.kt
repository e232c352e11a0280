package org.zalvotix.admin.app

/** The polling `refreshAll` pass. */
internal suspend fun pollRefreshAll(controller: Controller) { controller.refreshAll(true) }
