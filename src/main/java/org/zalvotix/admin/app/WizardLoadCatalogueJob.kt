package org.zalvotix.admin.app

import kotlinx.coroutines.withContext
import org.zalvotix.admin.provider.HostingProvider

/** Fetch a subsidiary's price list on the IO context, falling back to the last saved one. */
suspend fun loadCatalogueJob(w: Wizard, hp: HostingProvider, sub: String, force: Boolean) {
	try {
		// Any failure, not only a network one, falls back to the saved list; with none saved, the
		// current catalogue is left as it was.
		w.catalogue = withContext(w.p.io) { hp.plans(sub, force) }
	} catch (e: Exception) {
		val stale = hp.stalePlans(sub)
		if (stale != null) {
			w.catalogue = stale
			w.catalogueError = "Couldn't reach ${hp.name}, so this is the last price list that was saved."
		} else {
			w.catalogueError = "Couldn't reach ${hp.name}'s price list. Check your connection and try again."
		}
	} finally {
		// Cleared on every path, so the busy state never sticks after a failure.
		w.catalogueBusy = false
	}
}
