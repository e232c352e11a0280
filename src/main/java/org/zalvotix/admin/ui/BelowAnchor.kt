/*
 * computes popup offsets in window pixels, choosing the horizontal and vertical position
 * independently and ignoring layout direction.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.window.PopupPositionProvider

// place the popup BELOW its anchor; shift it left or above when it would overflow the window
internal object BelowAnchor : PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect, windowSize: IntSize,
        layoutDirection: LayoutDirection, popupContentSize: IntSize,
    ): IntOffset {
        // e.g. anchor 900..1000 with a 200-wide popup in a 1000-wide window gives 900+200 > 1000,
        // so x = 1000-200 = 800 and the right edges align.
        val x = if (anchorBounds.left + popupContentSize.width > windowSize.width)
            (anchorBounds.right - popupContentSize.width).coerceAtLeast(0) else anchorBounds.left
        // coerceAtLeast(0) keeps the popup from starting above the window's top edge when there is
        // no room above the anchor either.
        val y = if (anchorBounds.bottom + popupContentSize.height > windowSize.height)
            (anchorBounds.top - popupContentSize.height).coerceAtLeast(0) else anchorBounds.bottom
        return IntOffset(x, y)
    }
}
