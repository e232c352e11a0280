package org.zalvotix.admin.platform

/**
 * Keeps the app itself current: checks for a newer version and, with your consent,
 * downloads and installs it.
 */
interface AppUpdates {
    /** True where updates are available on this device. */
    val available: Boolean
    /**
     * The newest version offered, or null if there is none.
     */
    fun offer(): Pair<String, String>?

    /** Downloads and installs the newest version. */
    fun install(progress: (Float) -> Unit): String?

    /** Offer again later ("Later"). */
    fun later()

    /** True while the "Later" snooze holds. False by default. */
    val snoozed: Boolean
        get() = false

    /** Whether updates install on their own ("Auto"). */
    var auto: Boolean?

    /** The time of the last update check. */
    val lastCheck: Long

    /** Check for a newer version now. False if the check did not succeed. */
    fun check(): Boolean
}
