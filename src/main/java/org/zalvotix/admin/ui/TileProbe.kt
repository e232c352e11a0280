package org.zalvotix.admin.ui

import java.util.concurrent.ConcurrentHashMap

/**
 * The last size each named control was laid out at, process-wide; each entry stays until the
 * control reports again.
 */
object TileProbe {
    /** Width and height in pixels, by name. */
    val sizes = ConcurrentHashMap<String, Pair<Int, Int>>()

    fun seen(name: String, width: Int, height: Int) {
        sizes[name] = width to height
    }
}
