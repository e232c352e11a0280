package org.zalvotix.vault.ui

/**
 * When the vault locks itself for standing idle.
 *
 * Two clocks and either tripping it locks: the monotonic one survives any wall
 * clock jump, the wall one keeps counting where the monotonic one may not.
 */
class AutoLock(
    private val mono: () -> Long,
    private val wall: () -> Long,
    minutes: Int,
) {
    // 0 means no expiry
    var minutes = clamp(minutes)

    /**
     * The idle count starts at construction, as if the user had just touched.
     */
    private var lastMono = mono()
    private var lastWall = wall()

    /** Marks the user as active now. */
    fun touch() {
        lastMono = mono()
        lastWall = wall()
    }

    fun expired(): Boolean {
        // 0 never expires, whatever either clock says.
        if (minutes == UNTIL_RESTART) return false
        val limit = minutes * 60_000L
        // For example, minutes = 15 gives a limit of 900,000 ms, and either clock reaching that
        // locks. If the wall clock is set back, its difference goes negative, and the monotonic
        // clock still counts.
        return mono() - lastMono >= limit || wall() - lastWall >= limit
    }

    companion object {
        const val UNTIL_RESTART = 0
        const val MIN = 1
        const val MAX = 24 * 60

        /** What the setting offers; until-restart comes last. */
        val CHOICES = listOf(1, 5, 15, 30, 60, 4 * 60, 12 * 60, 24 * 60, UNTIL_RESTART)

        /** Keeps n within [MIN]..[MAX]; 0 passes unchanged. */
        fun clamp(n: Int): Int = if (n == UNTIL_RESTART) n else n.coerceIn(MIN, MAX)

        fun words(n: Int): String = when {
            n == UNTIL_RESTART -> "Until restart"
            // 240 reads as plural(4, "hour"), while 90 stays plural(90, "minute").
            n % 60 == 0 && n >= 60 -> plural(n / 60, "hour")
            else -> plural(n, "minute")
        }

        /** Sort key; until-restart sorts after every other choice. */
        fun order(n: Int): Int = if (n == UNTIL_RESTART) Int.MAX_VALUE else n
    }
}
