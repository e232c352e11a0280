package org.zalvotix.admin.platform

/** Platforms with no in-app shell: opening a terminal yields null. */
object NoTerminals : Terminals {
    override val available = false
    /**
     * No session opens, so onExit is never called.
     */
    override fun open(title: String, argv: List<String>, env: Map<String, String>, onExit: (Int) -> Unit): TerminalSession? = null
}
