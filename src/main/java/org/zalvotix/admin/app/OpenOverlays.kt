package org.zalvotix.admin.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * How many in-app pages are open above the bare server list.
 *
 * Anything above the list must add to this while it is open and remove from it when it closes.
 */
object OpenOverlays {
    /**
     * Zero means only the server list shows. Each add needs a matching remove.
     */
    var count by mutableIntStateOf(0)
}
