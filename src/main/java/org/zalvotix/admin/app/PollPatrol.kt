package org.zalvotix.admin.app

/** Advance the patrol. */
internal fun pollPatrol(controller: Controller) { controller.patrol.tick() }
