package org.zalvotix.admin.app

// Syncs the networks hub. Non-fatal: any failure here is swallowed.
internal class SyncNetworks(private val controller: Controller) {
    suspend operator fun invoke() {
        // The result is discarded, so callers never learn whether the sync succeeded.
        runCatching { controller.networks.sync() }
    }
}
