package org.zalvotix.admin.platform

/**
 * Opens web sessions as tabs; each platform supplies its own holder.
 */
interface WebTabs {
    /**
     * No default here, so every holder must state it; the link flags below stay off unless a
     * holder overrides them.
     */
    val available: Boolean

    /** Whether links can open in pages. Off by default. */
    val linksInPages: Boolean get() = false

    /** Whether links can open in tabs. Off by default. */
    val linksInTabs: Boolean get() = false

    /** Opens a web session. [beforeLoad], when not null, is handed to the
     *  page before it loads. */
    fun open(title: String, url: String, beforeLoad: String?): TerminalSession?

    /** [open] with the open's details spelled out ([WebOpen]). */
    fun open(o: WebOpen): TerminalSession? = open(o.title, o.url, o.beforeLoad)
}
