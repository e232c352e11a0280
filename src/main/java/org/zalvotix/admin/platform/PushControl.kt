package org.zalvotix.admin.platform

/** Background push: whether it can run here, whether it is on, and what it reports. */
interface PushControl {
    /**
     * Whether background push can run here at all; [enabled] is the separate on/off choice.
     */
    val available: Boolean
    var enabled: Boolean

    /** Check every server's channel again now. */
    fun refresh()

    /** What each server's notification channel looks like right now, for the status line. */
    fun states(): Map<String, String>

    /** What each managed app reports about itself. Empty by default. */
    fun apps(): Map<String, String> = emptyMap()

    /** Whether the push partner is connected. False by default. */
    fun connected(): Boolean = false
}
