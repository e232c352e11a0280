package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Catalogue

/** Loads the provider's plan catalogue for a subsidiary. */
internal suspend fun loadCatalogue(hub: HostHub, sub: String): Catalogue { return hub.provider.plans(sub) }
