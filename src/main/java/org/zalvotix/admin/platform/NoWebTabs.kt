package org.zalvotix.admin.platform

/** Platforms with no in-app web tabs: opening one yields null. */
object NoWebTabs : WebTabs {
    override val available = false
    /**
     * beforeLoad is ignored, and no tab opens.
     */
    override fun open(title: String, url: String, beforeLoad: String?): TerminalSession? = null
}
