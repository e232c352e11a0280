package org.zalvotix.vault.ui

/**
 * The auto-type settings the screens read and edit.
 */
interface AutoTypeSettings {
    val desktop: String?
    val shortcut: String?
    val command: String?
        get() = null

    /**
     * Implementations get true here unless they override it, and command above defaults to null.
     */
    val ownShortcut: Boolean
        get() = true
    fun setShortcut(s: Shortcut): Boolean
    var pressEnter: Boolean
    fun allowTyping()
    val readiness: FillReadiness
}
