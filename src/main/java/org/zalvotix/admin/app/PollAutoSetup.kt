package org.zalvotix.admin.app

/** Advance the automatic setup. */
internal fun pollAutoSetup(controller: Controller) { controller.autoSetup.tick() }
