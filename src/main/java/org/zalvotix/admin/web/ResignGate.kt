package org.zalvotix.admin.web

// Limits automatic re-sign-ins: at least `gapMs` apart, and no more than `maxInARow` until the
// user signs in.
class ResignGate(
    private val gapMs: Long = 20_000,
    private val maxInARow: Int = 3,
) {
    private var last: Long? = null
    private var streak = 0

    // Called once per automatic re-sign-in. `true` means go ahead, and counts toward the streak.
    fun allow(now: Long): Boolean {
        // The gap is checked first. A refused call changes neither `last` nor the streak, and
        // signedIn() leaves the gap in force.
        last?.let { if (now - it < gapMs) return false }
        // With the defaults, the fourth re-sign-in in a row is refused.
        if (streak >= maxInARow) return false
        last = now
        streak++
        return true
    }

    // A sign-in ends the streak.
    fun signedIn() { streak = 0 }
}
