package org.zalvotix.admin.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/**
 * Drag state for reordering dashboard blocks: each block's last known rect by
 * key, the key of the block being dragged ([active], null when idle) and the
 * pointer position.
 */
internal class DashDrag {
    /**
     * A plain map and field: updating rects or pointer never triggers recomposition on its own.
     */
    val rects = HashMap<String, Rect>()
    /**
     * Compose state, so starting or ending a drag recomposes whatever reads active.
     */
    var active: String? by mutableStateOf<String?>(null)
    var pointer: Offset = Offset.Zero
}
