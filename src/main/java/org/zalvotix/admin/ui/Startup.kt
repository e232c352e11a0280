/*
 * Singleton holding mutable startup state that is shared process-wide, with flags starting false
 * and time at zero.
 */
package org.zalvotix.admin.ui

object Startup {
    var enabled = false
    var played = false
    var portalTime = 0f
    var shaderLive = false
}
