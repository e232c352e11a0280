package org.zalvotix.admin.health

/**
 * How long sudo may stay unlocked. [word] is the short form, [title] the one
 * shown to people.
 */
enum class SudoLength(val word: String, val title: String) {
    /**
     * Declared shortest to longest.
     */
    HOUR("1h", "1 hour"),
    SIX_HOURS("6h", "6 hours"),
    DAY("24h", "1 day"),
    THREE_DAYS("3d", "3 days"),
    WEEK("7d", "1 week"),
}
