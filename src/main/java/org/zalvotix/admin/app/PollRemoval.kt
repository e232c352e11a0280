package org.zalvotix.admin.app

/** Advance the removal job. */
internal fun pollRemoval(controller: Controller) { controller.removal.tick() }
