package org.zalvotix.admin.app

/** Advance the vault. */
internal fun pollVault(controller: Controller) { controller.vaultTick() }
