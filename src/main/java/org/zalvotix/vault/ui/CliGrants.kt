package org.zalvotix.vault.ui

import java.util.concurrent.ConcurrentHashMap

/**
 * Time windows in which saves and single keys are allowed, each lasting
 * TEN_MINUTES_MS from its grant.
 */
class CliGrants(private val now: () -> Long = System::currentTimeMillis) {

    /**
     * 0 means the window is closed, because any current time is past it. Volatile, so a grant on
     * one thread is seen by checks on another.
     */
    @Volatile private var savesUntil = 0L
    /**
     * A missing id reads as 0, which means closed. Expired entries stay in the map until clear().
     */
    private val keysUntil = ConcurrentHashMap<String, Long>()

    // --- save window -----------------------------------------------------------

    /** Opens the save window. */
    fun grantSaves() { savesUntil = now() + TEN_MINUTES_MS }

    /** True while the save window is open. */
    fun savesAllowed(): Boolean = now() < savesUntil

    // --- per-key windows -------------------------------------------------------

    /** Opens the window for the key [id]. */
    fun grantKey(id: String) { keysUntil[id] = now() + TEN_MINUTES_MS }

    /** True while the window for the key [id] is open. */
    fun keyAllowed(id: String): Boolean = (keysUntil[id] ?: 0L) > now()

    /**
     * Closes the save window and every key window at once.
     */
    fun clear() {
        savesUntil = 0L
        keysUntil.clear()
    }

    companion object {
        /**
         * 600,000 ms.
         */
        const val TEN_MINUTES_MS = 10 * 60 * 1000L
    }
}
