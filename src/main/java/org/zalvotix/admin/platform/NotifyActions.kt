package org.zalvotix.admin.platform

import java.util.concurrent.ConcurrentHashMap

/** In-process registry of notification action callbacks, keyed by notice
 *  id. [NotifyActionReceiver] takes and runs them. Bounded to 40 entries,
 *  so callbacks of notices that are never clicked do not pile up. */
object NotifyActions {
    const val EXTRA = "lp.notice"

    private val map = ConcurrentHashMap<Int, () -> Unit>()

    fun put(id: Int, run: () -> Unit) {
        map[id] = run
        // Evicts whichever key iteration yields first. In a ConcurrentHashMap that follows hash
        // order, not insertion order.
        while (map.size > 40) map.keys.firstOrNull()?.let { map.remove(it) }
    }

    /**
     * Removal makes each callback run at most once.
     */
    fun take(id: Int): (() -> Unit)? = map.remove(id)
}
