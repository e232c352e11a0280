package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Ring backdrop state; mode and kind are Compose snapshot state, the rest plain fields.
internal object Backdrop {
    var mode: String by mutableStateOf("none")
    /**
     * Plain fields, so writing maxFps or mesh triggers no recomposition.
     */
    var maxFps: Int = 0
    var mesh: Boolean = false
    var kind: RingKind by mutableStateOf(RingKind.TUNNEL)

    // Count of rendered frames; @Volatile since it is written and read on different threads.
    @Volatile
    internal var drawn: Int = 0
    /**
     * Both accessors return the same volatile counter.
     */
    internal fun drawnCount(): Int = drawn
    fun framesDrawn(): Int = drawn
}
