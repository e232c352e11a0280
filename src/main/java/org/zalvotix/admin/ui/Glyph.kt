package org.zalvotix.admin.ui

// Window-button glyph indices (minimise, maximise, restore, close).
private object Glyph {
    /**
     * Consecutive indices from zero, one per window button.
     */
    const val MINIMISE = 0
    const val MAXIMISE = 1
    const val RESTORE = 2
    const val CLOSE = 3
}
