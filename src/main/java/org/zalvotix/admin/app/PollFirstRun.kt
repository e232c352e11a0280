package org.zalvotix.admin.app

/** Advance the first-run flow. */
internal fun pollFirstRun(controller: Controller) { controller.firstRun.tickAnywhere() }
