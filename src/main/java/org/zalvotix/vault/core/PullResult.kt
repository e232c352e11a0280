package org.zalvotix.vault.core

/** The result of a pull: opened, nothing was kept, or blocked. */
enum class PullResult { OPENED, NOTHING_KEPT, BLOCKED;
    companion object {
        fun of(o: KeptOutcome) = when (o.state) {
            Kept.PLACED -> OPENED
            Kept.DIFFERENT, Kept.NEWER_KIND -> BLOCKED
            Kept.FAILED -> if (o.note == "Nothing is kept there.") NOTHING_KEPT else null
            else -> null
        }
    }
}
