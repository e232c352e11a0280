package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/** A chip's tint, as the block card's head reads it. */
internal object DashHeadTint : (StatusChip) -> Color {
    /**
     * Returns the tint unchanged; nothing here ranks or adjusts it.
     */
    override fun invoke(it: StatusChip): Color = it.tint
}
