package org.zalvotix.vault.core

/**
 * Decides when a missing entry counts as gone: only after it was missing for [needPasses]
 * consecutive passes and for at least [needMs]. An entry seen again forgets its streak.
 *
 * A pass without listed ids proves nothing: [pass] returns nothing for it and clears every
 * streak, so the next real listing starts fresh.
 */
class GoneWatch(
    private val needPasses: Int = 3,
    private val needMs: Long = 30_000,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val since = HashMap<String, Long>()
    private val passes = HashMap<String, Int>()

    /**
     * One pass over the [candidates]: which of them count as gone now? [present] = every id
     * seen in the listing this pass, [listedWithIds] = how many listed entries carried ids
     * (zero or less is never proof).
     */
    fun pass(candidates: Collection<String>, present: Set<String>, listedWithIds: Int): Set<String> {
        if (listedWithIds <= 0) {
            since.clear(); passes.clear()
            return emptySet()
        }
        val missing = candidates.filter { it !in present }.toSet()
        since.keys.retainAll(missing); passes.keys.retainAll(missing)
        val now = clock()
        val ripe = HashSet<String>()
        for (id in missing) {
            since.putIfAbsent(id, now)
            val count = (passes[id] ?: 0) + 1
            passes[id] = count
            if (count >= needPasses && now - since[id]!! >= needMs) ripe.add(id)
        }
        return ripe
    }
}
