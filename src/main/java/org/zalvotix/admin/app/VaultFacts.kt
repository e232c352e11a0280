package org.zalvotix.admin.app

import org.zalvotix.admin.platform.SecretKind
import org.zalvotix.admin.platform.SecretStore

/**
 * Which vaults the phone holds keys for, one fact per (kind, id).
 *
 * Facts are cached in memory and written to the [SecretStore]; only a held fact is
 * read back from it. A known fact is checked again after an hour.
 */
class VaultFacts(private val store: SecretStore, private val now: () -> Long) {

    class Fact(val held: Boolean, val at: Long)

    /**
     * A null value means unknown but still counts as a hit, so the store is read at most once per
     * key.
     */
    private val cache = HashMap<String, Fact?>()
    /**
     * When each key last got a true from shouldRead.
     */
    private val tried = HashMap<String, Long>()

    private fun key(kind: SecretKind, id: String) = "lp.vaultfact.${kind.name}.$id"

    @Synchronized
    fun get(kind: SecretKind, id: String): Fact? {
        val k = key(kind, id)
        if (k in cache) return cache[k]
        // Only a stored held fact is read back; anything else counts as unknown.
        val held = runCatching { store.get(k) }.getOrNull()
            ?.split(':')?.takeIf { it.size == 2 }
            ?.let { parts -> parts[1].toLongOrNull()?.let { Fact(parts[0] == "held", it) } }
            ?.takeIf { it.held }
        cache[k] = held
        return held
    }

    /**
     * Forgets every cached "no key" fact and all cooldowns; held facts stay.
     */
    @Synchronized
    fun vaultReadyChanged() {
        // Set to null rather than removed, so get does not read the store again.
        cache.keys.toList().forEach { if (cache[it]?.held == false) cache[it] = null }
        tried.clear()
    }

    @Synchronized
    fun record(kind: SecretKind, id: String, held: Boolean) {
        val k = key(kind, id)
        val old = get(kind, id)
        val now = now()
        // The same answer within ten minutes is not recorded again.
        if (old != null && old.held == held && now - old.at < 600_000L) return
        cache[k] = Fact(held, now)
        // Both answers are stored; store failures are ignored.
        runCatching { store.put(k, (if (held) "held" else "none") + ":" + now) }
    }

    /**
     * Whether to check now. A `true` starts a cooldown for this key, which [askAgain] clears.
     */
    @Synchronized
    fun shouldRead(kind: SecretKind, id: String, soon: Boolean = false): Boolean {
        val k = key(kind, id)
        val fact = get(kind, id)
        val now = now()
        val last = tried[k]
        // An unknown fact is retried after 10 s when soon, else after 5 min. A known fact waits an
        // hour from both its time and the last check. With a fact at 0 and a check at 3,000,000,
        // the next check is due at 6,600,000.
        val due = if (fact == null) {
            last == null || now - last >= if (soon) 10_000L else 300_000L
        } else {
            now - fact.at >= HOUR_MS && (last == null || now - last >= HOUR_MS)
        }
        if (due) tried[k] = now
        return due
    }

    @Synchronized
    fun askAgain() {
        tried.clear()
    }

    companion object {
        /** How long a known fact holds before it is checked again. */
        const val HOUR_MS = 3_600_000L
    }
}
