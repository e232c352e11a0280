package org.zalvotix.admin.alphavps

/** Opens embedded AlphaVPS panel windows; each platform supplies its own. */
interface AlphaVpsWindows {
    /** Whether this device can open one at all. */
    val available: Boolean

    /** Opens a window on [url]; null when none can be opened. */
    fun open(url: String): AlphaVpsView?
}
