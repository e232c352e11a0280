package org.zalvotix.admin.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.input.key.Key

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The settings pane's scroller, hoisted to page level so it can be paged from outside the
 * content. PgDn/PgUp/Home/End drive the same scroller.
 *
 * Published only on scrollable panes ([state] stays null otherwise).
 */
object PaneScroll {
    private const val STEP = 520     // PageUp/Down step in pixels

    /**
     * Held in Compose state so readers of overflows recompose when a pane publishes or clears it.
     */
    var state by mutableStateOf<ScrollState?>(null)

    /** There is something below the viewport to jump to. */
    val overflows get() = (state?.maxValue ?: 0) > 0

    /** A paging hotkey from anywhere in the app, while a scroller is live. */
    fun key(key: Key, scope: CoroutineScope): Boolean {
        val s = state ?: return false
        // Nothing to scroll: the key is left unconsumed for other handlers.
        if (s.maxValue <= 0) return false
        val to = when (key) {
            Key.PageDown -> s.value + STEP
            Key.PageUp -> s.value - STEP
            Key.MoveHome -> 0
            Key.MoveEnd -> s.maxValue
            else -> return false
        }
        // Clamped, e.g. PageUp at 300 would target -220 and stops at 0.
        scope.launch { s.animateScrollTo(to.coerceIn(0, s.maxValue)) }
        return true
    }
}
