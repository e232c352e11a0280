package org.zalvotix.admin.app

/** Callbacks a move uses to report what it is doing. */
internal interface MoveHooks {
    /** Called when the new server is being bought. */
    fun purchasing()
    fun adopted(serverId: String)
    /**
     * Passes a line of progress text while the move runs.
     */
    fun say(text: String)
}
