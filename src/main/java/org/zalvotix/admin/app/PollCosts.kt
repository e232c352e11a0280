package org.zalvotix.admin.app

/** Advance the costs. */
internal fun pollCosts(controller: Controller) { controller.costs.tick() }
