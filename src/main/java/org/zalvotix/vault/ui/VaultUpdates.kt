package org.zalvotix.vault.ui

import kotlin.jvm.Volatile
import org.zalvotix.admin.update.UpdateWatcher

/** The update watcher in use, if any. */
object VaultUpdates {
    @Volatile var watcher: UpdateWatcher? = null

    @JvmName("useWatcher")
    fun setWatcher(w: UpdateWatcher) { watcher = w }
}
