package org.zalvotix.admin.health

/**
 * The record of down stretches per component, stored as `key=value`. A value of -1 means the component is down
 * right now; any other value is the instant it was first seen up again. Once it has stayed up for [QUIET_MS], the
 * episode is over and the component is reported as due.
 */
object HealthEpisodes {
    /** How long a component has to stay up again before its episode counts as over. */
    const val QUIET_MS = 15 * 60_000L

    /**
     * Entries without '=' or with a non-numeric value are dropped. The key is everything before
     * the last '=', and a repeated key keeps its last value.
     */
    fun parse(stored: List<String>?): Map<String, Long> =
        (stored ?: emptyList()).mapNotNull { e ->
            val value = e.substringAfterLast('=', "").toLongOrNull() ?: return@mapNotNull null
            e.substringBeforeLast('=') to value
        }.toMap()

    /**
     * Sorted, so the same record always encodes to the same list.
     */
    fun encode(m: Map<String, Long>): List<String> = m.map { (k, v) -> "$k=$v" }.sorted()

    /**
     * Advance the record by one poll. Everything recorded and still in [down] is marked down again; what was down and
     * no longer is gets stamped with [now]; what has been up for [QUIET_MS] leaves the record and is returned as due.
     * Components in [down] that aren't recorded yet are not added.
     */
    fun step(state: Map<String, Long>, down: Set<String>, now: Long): Pair<Map<String, Long>, List<String>> {
        val next = LinkedHashMap<String, Long>()
        val due = mutableListOf<String>()
        for ((id, since) in state) {
            when {
                // Going down again clears the up stamp, so the quiet period starts over.
                id in down -> next[id] = -1L
                since < 0L -> next[id] = now
                // For example, up since 0 with now at 900_000 is exactly QUIET_MS, so it is due.
                now - since >= QUIET_MS -> due += id
                else -> next[id] = since
            }
        }
        return next to due
    }
}
