/*
 * Wraps one call to the hosting provider's plans, passing sub and force through unchanged and
 * returning its catalogue.
 */
package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.Catalogue
import org.zalvotix.admin.provider.HostingProvider

/** Loads the hosting provider's plan catalogue. */
internal class CatalogueLoad(
    private val hp: HostingProvider,
    private val sub: String,
    private val force: Boolean,
) {
    suspend fun run(): Catalogue = hp.plans(sub, force)
}
