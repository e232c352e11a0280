package org.zalvotix.admin.platform

/** In-process registry of notification action callbacks, keyed by notice
 *  id. [NotifyActionReceiver] takes and runs them. Bounded to 40 entries,
 *  so callbacks of notices that are never clicked do not pile up. */
object NotifyActions {
    const val EXTRA = "lp.notice"

    private val map = LinkedHashMap<Int, () -> Unit>()

    @Synchronized
    fun put(id: Int, run: () -> Unit) {
        map.remove(id)
        map[id] = run
        // Evicts whichever key iteration yields first. In a LinkedHashMap that follows
        // insertion order, so the oldest registration goes first.
        while (map.size > 40) map.keys.firstOrNull()?.let { map.remove(it) }
    }

    /**
     * Removal makes each callback run at most once.
     */
    @Synchronized fun take(id: Int): (() -> Unit)? = map.remove(id)
}
