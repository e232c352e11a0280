package org.zalvotix.admin.vpn

/**
 * Caps, dedupes and times out allow requests: at most [MAX] wait at once, each
 * expires after [ttlMs], and a refusal silences that device for [coolMs].
 *
 * Clock and token source are injected.
 */
class PendingAllows(
    private val clock: () -> Long,
    private val token: () -> String,
    private val ttlMs: Long = 300_000L,
    private val coolMs: Long = 10_000L,
) {
    /**
     * Keyed by device key, so each device holds at most one entry and one live token.
     */
    private val waiting = LinkedHashMap<String, PendingEntry>()
    private val declined = HashMap<String, Long>()

    @Synchronized
    private fun sweep() {
        val now = clock()
        // The comparison is strict: an entry exactly ttlMs old survives this sweep.
        waiting.values.removeAll { now - it.at > ttlMs }
        declined.values.removeAll { now - it > coolMs }
    }

    /**
     * A fresh token to show the admin for this candidate, or null when the cap is
     * full or the device is still cooling down. Asking again replaces the device's
     * earlier entry and token.
     */
    @Synchronized
    fun open(who: Candidate): String? {
        // Sweeping first lets expired entries free slots under MAX.
        sweep()
        if (who.key in declined) return null
        // The old entry is removed before the cap check. With 4 waiting, one of them asking again
        // still gets a new token.
        waiting.remove(who.key)
        if (waiting.size >= MAX) return null
        val t = token()
        waiting[who.key] = PendingEntry(t, who, clock())
        return t
    }

    /** Whether that device is waiting. */
    @Synchronized
    fun waitingFor(key: String): Boolean {
        sweep()
        return key in waiting
    }

    /** Whether that device is silenced after a refusal. */
    @Synchronized
    fun declinedNow(key: String): Boolean {
        sweep()
        return key in declined
    }

    /** The waiting candidate for this token, or null for an unknown/expired one. */
    @Synchronized
    fun peek(token: String?): Candidate? {
        sweep()
        // token() returns non-null tokens, so a null token never matches.
        return waiting.values.firstOrNull { it.token == token }?.who
    }

    /** Returns and removes the waiting candidate, consuming the token. */
    @Synchronized
    fun accept(token: String?): Candidate? = peek(token)?.also { waiting.remove(it.key) }

    /** Removes the waiting candidate and starts its cool-down. */
    @Synchronized
    fun decline(token: String?) {
        val who = peek(token) ?: return
        waiting.remove(who.key)
        declined[who.key] = clock()
    }

    private class PendingEntry(val token: String, val who: Candidate, val at: Long)

    companion object {
        const val MAX = 4
    }
}
