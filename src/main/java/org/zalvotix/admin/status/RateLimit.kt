package org.zalvotix.admin.status

/**
 * Best-effort refresh limit: at most [maxPerWindow] fresh requests per
 * [windowMs], and at least [sameGapMs] between two fresh requests for the
 * same key.
 */
class RateLimit(
    private val maxPerWindow: Int = 4,
    private val windowMs: Long = 60_000,
    private val sameGapMs: Long = 30 * 60_000,
) {
    private val recent = ArrayList<Long>()
    private val last = HashMap<String, Long>()

    fun allow(key: String, now: Long): Boolean {
        recent.removeAll { now - it >= windowMs }
        val prev = last[key]
        if (prev != null && now - prev < sameGapMs) return false
        if (recent.size >= maxPerWindow) return false
        recent.add(now); last[key] = now
        return true
    }
}
