package org.zalvotix.admin.app

/** Advance the configured providers. */
internal fun pollProviders(controller: Controller) { controller.providers.tick() }
