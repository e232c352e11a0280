package org.zalvotix.vault.ui

/**
 * What the Browser settings panel needs: what is wrong with the link between
 * the vault and the browser, and a way to check again.
 */
interface BrowserDoorSettings {
    /**
     * NONE means nothing is wrong, and the card then shows nothing.
     */
    val problem: DoorProblem

    /** Check again. */
    fun recheck()
}
